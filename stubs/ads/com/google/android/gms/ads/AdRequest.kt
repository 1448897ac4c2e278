// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): an ad request
// that carries nothing, with only the builder calls WallpUp makes.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor() {

    class Builder {
        fun addTestDevice(deviceId: String): Builder = this

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}
