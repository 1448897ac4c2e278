// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): an ad request
// that carries only its network extras, with only the builder calls WallpUp makes.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(val networkExtras: Bundle?) {

    class Builder {
        fun addTestDevice(deviceId: String): Builder = this

        private var networkExtras: Bundle? = null

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder =
            apply { this.networkExtras = networkExtras }

        fun build(): AdRequest = AdRequest(networkExtras)
    }
}
