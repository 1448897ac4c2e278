// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): a banner size
// in dp, FULL_WIDTH for the width of the container.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {

    companion object {
        const val FULL_WIDTH = -1

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
