/*
 * Settings screen: every row is a click handler that opens an external page, a share sheet, the
 * privacy policy in a dialog, or resets ad consent. Social rows use ACTION_VIEW intents; the page
 * row first tries an app link scheme and falls back to the web address. Going back restarts Home
 * in a new task only when cambioThema is true.
 */
package com.ds.wallpup

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.ads.consent.ConsentInformation

class settings : AppCompatActivity() {

    /**
     * Only assigned inside the page row's handler, right before it is used.
     */
    lateinit var uri: Uri
    var cambioThema = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar2)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val txt_version = findViewById<TextView>(R.id.txt_version)

        // The version text is a fixed literal joined to string resources, so it must be edited by
        // hand with each release.
        txt_version.text =
            getString(R.string.app_name) + " " + getString(R.string.version) + " 17.0-Release ( 25 )"

        findViewById<RelativeLayout>(R.id.l_youtube).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://www.youtube.com/examplechannel"))
            )
        }

        findViewById<RelativeLayout>(R.id.l_facebook).setOnClickListener {
            // If no installed app handles the app link scheme, startActivity throws and the catch
            // opens the same page in a browser instead.
            try {
                uri = Uri.parse("fb://page/000000000000000")
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(uri)
                )
            } catch (e: Exception) {
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://www.facebook.com/examplepage/"))
                )
            }
        }

        findViewById<RelativeLayout>(R.id.l_twitter).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://twitter.com/examplehandle"))
            )
        }

        findViewById<RelativeLayout>(R.id.l_web).setOnClickListener {
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://wallpapers.example/"))
            )
        }

        findViewById<RelativeLayout>(R.id.l_share).setOnClickListener {
            compartirApp()
        }

        findViewById<LinearLayout>(R.id.politicas).setOnClickListener {
            val alert = Utils().crearDialog(this, R.layout.alert_politicas, true)
            alert.show()
            // The policy page is loaded into a WebView inside a dialog, so the user stays in the
            // app.
            val webview = alert.findViewById<WebView>(R.id.webview_politicas)
            webview.loadUrl("https://wallpapers.example/app/politicas.html")
            alert.findViewById<TextView>(R.id.bt_entendido_polit).setOnClickListener {
                alert.dismiss()
            }
        }

        findViewById<LinearLayout>(R.id.consent_ads).setOnClickListener {
            // Clears the stored consent answer, then restarts Home and closes this screen so Home
            // starts again with no consent stored.
            ConsentInformation.getInstance(this@settings).reset()
            startActivity(Intent(this, Home::class.java))
            finish()
        }

    }


    /**
     * Shares a text with a store link built from the running packageName, so it points at whatever
     * package the build installs as.
     */
    private fun compartirApp() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/*"
        share.putExtra(
            Intent.EXTRA_TEXT,
            getString(R.string.share_text) + " \n https://play.google.com/store/apps/details?id=" + packageName
        )
        startActivity(Intent.createChooser(share, getString(R.string.share)))
    }

    override fun onBackPressed() {


        // When cambioThema is set, Home is relaunched in a new task that replaces the back stack,
        // so screens behind this one are not reused; otherwise back works as normal.
        if (cambioThema) {
            startActivity(
                Intent(this, Home::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
            )
        } else {
            super.onBackPressed()
        }


    }


}
