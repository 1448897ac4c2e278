/*
 * Checks the two screens around Home under Robolectric. The splash animates its logo and hands
 * over to Home after a fixed delay. The settings screen has a version line, outside links,
 * sharing, a privacy page and a reset of ad consent. Both tests start from freshApp and drive time
 * through the main looper, so the splash delay is measured on the looper's clock rather than
 * waited out.
 */
package com.ds.wallpup

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashAndSettingsTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun theSplashSlidesTheLogoInThenOpensHomeAsANewTask() {
        val created = SystemClock.uptimeMillis()
        val controller = Robolectric.buildActivity(Splash_screen::class.java).create()
        val splash = controller.get()
        // The logo's animation is already set during create, before the activity is started.
        assertNotNull(splash.findViewById<ImageView>(R.id.logo).animation)
        controller.start().resume().visible()
        // The delay counts from creation, so the time spent creating and resuming is subtracted:
        // at 1900 ms nothing has started, and by 2100 ms Home has, with new-task and clear-task
        // flags so it replaces the splash's task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900 - (SystemClock.uptimeMillis() - created)))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val home = shadowOf(splash).nextStartedActivity
        assertEquals(ComponentName(splash, Home::class.java), home.component)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            home.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test
    fun settingsShowTheVersionLinksSharingPrivacyAndConsent() {
        val screen = Robolectric.buildActivity(settings::class.java).setup().get()
        assertEquals("WallpUp Version 17.0-Release ( 25 )", screen.findViewById<TextView>(R.id.txt_version).text.toString())
        fun opened(link: Int): String? {
            screen.findViewById<View>(link).performClick()
            return shadowOf(screen).nextStartedActivity.dataString
        }
        assertEquals("https://www.youtube.com/examplechannel", opened(R.id.l_youtube))
        assertEquals("https://twitter.com/examplehandle", opened(R.id.l_twitter))
        assertEquals("https://wallpapers.example/", opened(R.id.l_web))

        shadowOf(screen.application).checkActivities(true)
        shadowOf(screen.packageManager).addActivityIfNotPresent(ComponentName("browser", "browser.Main"))
        shadowOf(screen.packageManager).addIntentFilterForActivity(ComponentName("browser", "browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        assertEquals("https://www.facebook.com/examplepage/", opened(R.id.l_facebook))
        shadowOf(screen.packageManager).addActivityIfNotPresent(ComponentName("facebook", "facebook.Main"))
        shadowOf(screen.packageManager).addIntentFilterForActivity(ComponentName("facebook", "facebook.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("fb") })
        assertEquals("fb://page/000000000000000", opened(R.id.l_facebook))
        shadowOf(screen.application).checkActivities(false)

        // Sharing goes through a chooser wrapping a SEND intent whose text ends with the store
        // link.
        screen.findViewById<View>(R.id.l_share).performClick()
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://play.google.com/store/apps/details?id=com.ds.wallpup"))

        // The privacy dialog loads its page from the default host, and its button dismisses it.
        screen.findViewById<View>(R.id.politicas).performClick()
        val privacy = ShadowDialog.getLatestDialog()
        assertEquals("https://wallpapers.example/app/politicas.html",
            shadowOf(privacy.findViewById<WebView>(R.id.webview_politicas)).lastLoadedUrl)
        privacy.findViewById<View>(R.id.bt_entendido_polit).performClick()
        assertFalse(privacy.isShowing)

        // Resetting consent sets the status back to UNKNOWN, finishes settings and starts Home,
        // which is expected to bring the status back to NON_PERSONALIZED once it runs.
        val consent = ConsentInformation.getInstance(screen)
        consent.consentStatus = ConsentStatus.NON_PERSONALIZED
        screen.findViewById<View>(R.id.consent_ads).performClick()
        assertEquals(ConsentStatus.UNKNOWN, consent.consentStatus)
        assertTrue(screen.isFinishing)
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(ComponentName(screen, Home::class.java), home.component)
        Robolectric.buildActivity(Home::class.java, home).setup()
        waitFor("the consent form answered again") { consent.consentStatus == ConsentStatus.NON_PERSONALIZED }
    }
}
