// Stand-in for Google's consent SDK (not served by any registry reached here).
package com.google.ads.consent

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
