// Stand-in for Google's consent SDK (not served by any registry reached here): the app's consent
// status, kept in its own preferences without any network; UNKNOWN until a form answers it and
// again after reset().
package com.google.ads.consent

import android.content.Context

class ConsentInformation private constructor(context: Context) {

    private val preferences = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(preferences.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(status) = preferences.edit().putString("status", status.name).apply()

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    fun reset() {
        preferences.edit().remove("status").apply()
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation(context.applicationContext)
    }
}
