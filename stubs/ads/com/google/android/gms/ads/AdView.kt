// Stand-in for the Google Mobile Ads SDK (not served by any registry reached here): a banner is a
// plain grey box marked "Ad", of its AdSize when one is set; it keeps the last request and loads nothing.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

class AdView(context: Context) : TextView(context) {

    var adSize: AdSize? = null
    var adUnitId: String? = null

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setTextColor(Color.DKGRAY)
        setBackgroundColor(Color.LTGRAY)
    }

    var request: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        this.request = request
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = adSize ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val density = resources.displayMetrics.density
        val width = if (size.width == AdSize.FULL_WIDTH) View.MeasureSpec.getSize(widthMeasureSpec)
                    else (size.width * density).toInt()
        setMeasuredDimension(
            View.resolveSize(width, widthMeasureSpec),
            View.resolveSize((size.height * density).toInt(), heightMeasureSpec)
        )
    }
}
