// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): the AdMob
// adapter class that network extras are keyed by.
package com.google.ads.mediation.admob

class AdMobAdapter
