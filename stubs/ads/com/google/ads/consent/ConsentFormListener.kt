// Stand-in for Google's consent SDK (not served by any registry reached here).
package com.google.ads.consent

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}

    open fun onConsentFormError(reason: String?) {}

    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
}
