// Stand-in for Google's consent SDK (not served by any registry reached here): load() reports the
// form loaded at once, and show() answers it as non-personalized ads, without any UI or network.
package com.google.ads.consent

import android.content.Context
import java.net.URL

class ConsentForm private constructor(private val context: Context, private val listener: ConsentFormListener?) {

    fun load() {
        listener?.onConsentFormLoaded()
    }

    fun show() {
        ConsentInformation.getInstance(context).consentStatus = ConsentStatus.NON_PERSONALIZED
        listener?.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false)
    }

    class Builder(private val context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener): Builder = apply { this.listener = listener }

        fun withPersonalizedAdsOption(): Builder = this

        fun withNonPersonalizedAdsOption(): Builder = this

        fun withAdFreeOption(): Builder = this

        fun build() = ConsentForm(context, listener)
    }
}
