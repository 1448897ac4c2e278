// Stand-in for Google's consent SDK (not served by any registry reached here).
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus?)

    fun onFailedToUpdateConsentInfo(reason: String?)
}
