// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): loadAd() makes
// the interstitial ready at once, without a network; show() puts a plain "Ad" box in a dialog and
// uses it up.
package com.google.android.gms.ads

import android.app.Dialog
import android.content.Context

class InterstitialAd(private val context: Context) {

    var adUnitId: String? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        isLoaded = true
    }

    fun show() {
        isLoaded = false
        val dialog = Dialog(context)
        dialog.setContentView(AdView(context))
        dialog.show()
    }
}
