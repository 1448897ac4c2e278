/*
 * Drives the Home screen under Robolectric against the local test backend of Support.kt. The tests
 * check what Home shows at launch, for each drawer section, on reorder, on scroll and on exit, and
 * how it copes when the server is closed, late or reports a newer build. Each test begins from
 * freshApp, so the host property points at the shared backend and no launch prompt appears unless
 * a test resets the preferences itself. Answers arrive on other threads, so tests poll with
 * waitFor and settle, which also run the main looper, instead of asserting right after a click.
 */
package com.ds.wallpup

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.WallpaperServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {

    /**
     * Runs before every test, so a test that changes the host property or the preferences does not
     * carry that change into the next one.
     */
    @Before
    fun setUp() = freshApp()

    /**
     * Each drawer item, paired with the category code the backend puts in its wallpaper paths and
     * the title string Home shows; the loops below walk all 13 in this order.
     */
    private val sections = listOf(
        Triple(R.id.hot_drawer, "hot", R.string.hot), Triple(R.id.abstracto_drawer, "abs", R.string.abstracto),
        Triple(R.id.minimalista_drawer, "minimal", R.string.minimalista), Triple(R.id.paisajes_drawer, "landscape", R.string.paisajes),
        Triple(R.id.naturaleza_drawer, "nature", R.string.naturaleza), Triple(R.id.anime_drawer, "anime", R.string.anime),
        Triple(R.id.caricaturas_drawer, "movies", R.string.caricaturas), Triple(R.id.tecnologia_drawer, "tech", R.string.tecnologia),
        Triple(R.id.vehiculos_drawer, "vehicles", R.string.vehiculos), Triple(R.id.games_drawer, "games", R.string.games),
        Triple(R.id.deportes_drawer, "sports", R.string.deportes), Triple(R.id.animales_drawer, "animals", R.string.animales),
        Triple(R.id.navidad_drawer, "navidad", R.string.navidad))

    private fun strip(home: Home) = home.findViewById<RecyclerView>(R.id.recycler_wallpapers_top)

    private fun text(home: Home, id: Int) = home.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTheAbstractCategoryWithConsentAndBanner() {
        val home = startHome()
        assertEquals("Abstract", text(home, R.id.fragment_seleccionado))
        assertEquals("All ( 45 )", text(home, R.id.total_wallpapers))
        // With 45 abstract wallpapers on the backend, the first page holds 20 of them, and
        // parserWallpapers adds an ad slot after the 10th and after the 20th, which gives 22 grid
        // items; the strip is expected to hold 5.
        assertEquals(22, grid(home).adapter!!.itemCount)
        assertEquals(5, strip(home).adapter!!.itemCount)
        assertTrue(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(home).consentStatus)
        val banner = home.findViewById<android.view.ViewGroup>(R.id.banner_home).getChildAt(0) as AdView
        // The banner's request must carry npa set to the ordinal of NON_PERSONALIZED, and no
        // dialog is open because freshApp turned the launch prompts off.
        assertEquals(ConsentStatus.NON_PERSONALIZED.ordinal.toString(), banner.request!!.networkExtras!!.getString("npa"))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aNewerBundleAsksToUpdate() {
        // A backend reporting 26, one above the 25 the settings screen shows for this build, makes
        // Home offer an update instead of loading wallpapers; it runs on its own port and is
        // stopped in finally, so later tests keep the shared backend.
        val newer = WallpaperServer.start(0, 26)
        System.setProperty("wallpup.host", "http://127.0.0.1:${newer.port()}/")
        try {
            val home = Robolectric.buildActivity(Home::class.java).setup().get()
            waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
            val dialog = ShadowDialog.getLatestDialog()
            // The update dialog cannot be cancelled, and its button opens the package link in a
            // viewer.
            assertFalse(shadowOf(dialog).isCancelable)
            assertTrue(dialog.findViewById<TextView>(R.id.tv_info_update).text.startsWith("A new WallpUp is ready"))
            dialog.findViewById<View>(R.id.bt_actualizar).performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // The download link is expected on the default host, not on the local one the property
            // names, and no grid view is found at all.
            assertEquals("https://wallpapers.example/app/wallpup.apk", started.dataString)
            assertNull(grid(home))
        } finally {
            newer.stop()
        }
    }

    @Test
    fun aStartWithoutAnAnswerSaysSoAndStartsAgain() {
        // closedHost binds a free port and closes it at once, so nothing listens there and every
        // request fails.
        System.setProperty("wallpup.host", closedHost())
        val controller = Robolectric.buildActivity(Home::class.java).setup()
        val error = controller.get().getString(R.string.error_conexion)
        waitFor("the connection error") { ShadowToast.getTextOfLatestToast() == error }
        ShadowToast.reset()
        // recreate runs the start again from scratch, and that start must report the failure a
        // second time; the toast is reset first so the wait cannot pass on the earlier one.
        controller.recreate()
        waitFor("the start again") { ShadowToast.getTextOfLatestToast() == error }
        // Once the host points back at the live backend, a drawer pick shows that the app still
        // loads after two failed starts.
        System.setProperty("wallpup.host", Backend.host)
        choose(controller.get(), R.id.abstracto_drawer)
        waitFor("the abstract wallpapers") { shows(controller.get(), "abs") }
    }

    @Test
    fun aLateStartSurvivesRotationAndTheBackground() {
        // HeldBackend counts each request and holds it until the gate is released, so here two
        // start requests are pending together, one from each activity instance.
        HeldBackend().use { held ->
            System.setProperty("wallpup.host", held.host)
            val controller = Robolectric.buildActivity(Home::class.java).setup()
            waitFor("the start") { held.received.get() == 1 }
            controller.recreate()
            waitFor("the start again") { held.received.get() == 2 }
            // Both answers are let through while the activity is stopped and its state is saved,
            // so they land on a screen that is not visible; settle gives their handlers time to
            // run before the activity comes back, and the abstract wallpapers are expected once it
            // resumes.
            controller.pause().saveInstanceState(Bundle()).stop()
            held.gate.release(2)
            waitFor("both answers") { held.answered.get() == 2 }
            settle(300)
            controller.start().resume()
            waitFor("the abstract wallpapers") { shows(controller.get(), "abs") }
        }
    }

    @Test
    fun aSectionWithoutAnAnswerSaysSoAndOneLeftEarlyIsLeftAlone() {
        val home = startHome()
        System.setProperty("wallpup.host", closedHost())
        // Every section is first tried against a closed port, and each must show the connection
        // error and leave the progress bar hidden.
        for ((item, code) in sections) {
            ShadowToast.reset()
            choose(home, item)
            waitFor("the $code error") { ShadowToast.getTextOfLatestToast() == home.getString(R.string.error_conexion) }
            assertFalse(visible(home.findViewById(R.id.progressBar_wall)))
        }
        // Then each section's request is held, the user moves to favourites before it is answered,
        // and the late answer is released; there is no assertion beyond the waits, so the test
        // passes as long as each late answer is delivered without an exception.
        HeldBackend().use { held ->
            System.setProperty("wallpup.host", held.host)
            for ((n, section) in sections.withIndex()) {
                choose(home, section.first)
                waitFor("the ${section.second} request") { held.received.get() == n + 1 }
                choose(home, R.id.favoritos_drawer)
                held.gate.release()
                waitFor("the ${section.second} answer") { held.answered.get() == n + 1 }
                settle(100)
            }
        }
    }

    @Test
    fun eachCategoryOfTheDrawerShowsItsOwnWallpapers() {
        val home = startHome()
        for ((item, code, title) in sections) {
            // Favourites is picked in between, so every section is reached from a screen without
            // the top strip, and the strip must then come back.
            choose(home, R.id.favoritos_drawer)
            assertFalse(visible(home.findViewById(R.id.scroll_top)))
            choose(home, item)
            // Ad slots have no path, hence the ?: true; every wallpaper path must carry the
            // section's code, for example /hot_ for hot.
            waitFor("the $code wallpapers") {
                shows(home, code) && grid(home).adapter!!.itemCount == 22 && itemsOf(grid(home)).all { it.path?.contains("/${code}_") ?: true }
            }
            assertEquals(home.getString(title), text(home, R.id.fragment_seleccionado))
            // Only the abstract category holds 45 wallpapers on the backend and the others hold
            // 25, yet each first page still fills 22 grid items: 20 wallpapers and 2 ad slots.
            assertEquals(if (code == "abs") "All ( 45 )" else "All ( 25 )", text(home, R.id.total_wallpapers))
            assertTrue(visible(home.findViewById(R.id.scroll_top)))
            assertTrue(itemsOf(strip(home)).all { it.path!!.contains("/${code}_") })
        }
    }

    @Test
    fun orderReloadsTheFirstPageInTheChosenOrder() {
        val home = startHome()
        // Cancelling keeps the newest-first order, so the first item stays 245, the highest
        // abstract id.
        home.findViewById<View>(R.id.btn_order).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_cancel_order).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(245, itemsOf(grid(home))[0].id)

        home.findViewById<View>(R.id.btn_order).performClick()
        dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.order_asc).performClick()
        // Choosing ascending empties the grid at once, before the reload arrives.
        assertEquals(0, grid(home).adapter!!.itemCount)
        waitFor("the oldest first") { grid(home).adapter!!.itemCount == 22 }
        // Oldest first: ids 201 to 210 fill positions 0 to 9, position 10 is an ad slot, so
        // position 20 holds 220.
        assertEquals(201, itemsOf(grid(home))[0].id)
        assertEquals(220, itemsOf(grid(home))[20].id)

        home.findViewById<View>(R.id.btn_order).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.order_desc).performClick()
        waitFor("the newest first") { grid(home).adapter!!.itemCount == 22 }
        assertEquals(245, itemsOf(grid(home))[0].id)
    }

    @Test
    fun scrollingNearTheEndAppendsTheNextPageOneRequestAtATime() {
        val home = startHome()
        val grid = grid(home)
        // Scrolling to the end starts a page load. The two small scrolls after it fire more scroll
        // events while that load is pending, and they are expected to add nothing, so after settle
        // the grid holds exactly two pages, 44 items, not three.
        grid.scrollBy(0, 100_000)
        grid.scrollBy(0, -10)
        grid.scrollBy(0, 10)
        waitFor("page 1") { grid.adapter!!.itemCount > 22 }
        settle(500)
        assertEquals(44, grid.adapter!!.itemCount)
        // Position 22 is the first item of the second page, coming after 20 wallpapers, 245 down
        // to 226, and 2 ad slots.
        assertEquals(225, itemsOf(grid)[22].id)
        assertEquals(View.GONE, home.findViewById<View>(R.id.progressBar_wall).visibility)

        // The last page holds the 5 remaining ids, 205 to 201, with no ad slot, since fewer than
        // 10 wallpapers come in it.
        grid.scrollBy(0, 100_000)
        waitFor("page 2") { grid.adapter!!.itemCount > 44 }
        assertEquals(listOf(205, 204, 203, 202, 201), itemsOf(grid).drop(44).map { it.id })
    }

    @Test
    fun backClosesTheDrawerThenAsksBeforeLeaving() {
        val home = startHome()
        // Two files of 1,100,000 bytes, one of them two directories deep, make 2,200,000 bytes of
        // cache, which the exit dialog is expected to show as 2 MB; the nested file shows whether
        // cleaning reaches subdirectories.
        File(home.cacheDir, "a").writeBytes(ByteArray(1_100_000))
        File(home.cacheDir, "d/e").mkdirs()
        File(home.cacheDir, "d/e/f").writeBytes(ByteArray(1_100_000))
        val drawer = home.findViewById<DrawerLayout>(R.id.drawer_layout)

        assertTrue(drawer.isDrawerOpen(Gravity.START))
        home.onBackPressed()
        // frames draws the window frame by frame so the drawer's closing animation finishes before
        // its state is read.
        frames(home)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertNull(ShadowDialog.getLatestDialog())

        home.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog()
        assertEquals("Cache in use: 2 MB", dialog.findViewById<TextView>(R.id.text_cache).text.toString())
        dialog.findViewById<View>(R.id.bt_cancelar).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(home.isFinishing)

        // Leaving without cleaning finishes the activity and keeps the cache; a second Home, with
        // its drawer closed without animation, checks that the cleaning button removes the nested
        // file.
        home.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_no_clean_cache).performClick()
        assertTrue(home.isFinishing)
        assertTrue(File(home.cacheDir, "d/e/f").exists())

        val other = startHome()
        other.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START, false)
        other.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_clean_cache).performClick()
        assertTrue(other.isFinishing)
        assertFalse(File(other.cacheDir, "d/e/f").exists())
    }

    @Test
    fun theThirdLaunchAsksForARatingUntilLaterOrRated() {
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("values_config", 0)
        // With count_entry at 0, the first two launches show no dialog and the third asks for a
        // rating.
        preferences.edit().putInt("count_entry", 0).commit()
        repeat(2) { Robolectric.buildActivity(Home::class.java).setup() }
        assertNull(ShadowDialog.getLatestDialog())
        Robolectric.buildActivity(Home::class.java).setup()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_despues).performClick()
        ShadowDialog.reset()
        // After "later", three more launches stay silent; setting the counter to 2 makes the very
        // next launch ask again, and rating opens the store page.
        repeat(3) { Robolectric.buildActivity(Home::class.java).setup() }
        assertNull(ShadowDialog.getLatestDialog())

        preferences.edit().putInt("count_entry", 2).commit()
        val home = Robolectric.buildActivity(Home::class.java).setup().get()
        val rate = ShadowDialog.getLatestDialog()
        rate.findViewById<View>(R.id.bt_valorar).performClick()
        assertFalse(rate.isShowing)
        assertEquals("https://play.google.com/store/apps/details?id=com.ds.wallpup", shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun theStartNoticeShowsTheOsVersionUntilUnderstood() {
        // Removing open_one brings back the start notice, which shows on every launch until
        // "understood" is pressed; the version line names the SDK release the runner uses.
        RuntimeEnvironment.getApplication().getSharedPreferences("values_config", 0).edit().remove("open_one").commit()
        repeat(2) {
            ShadowDialog.reset()
            Robolectric.buildActivity(Home::class.java).setup()
            val notice = ShadowDialog.getLatestDialog()
            assertEquals("Android version: 15 - REL", notice.findViewById<TextView>(R.id.version_so).text.toString())
            assertTrue(notice.isShowing)
        }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_entendido).performClick()
        ShadowDialog.reset()
        Robolectric.buildActivity(Home::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theDrawerLinksOpenTheWebOtherAppsAndSettings() {
        val home = startHome()
        // Each drawer link is checked by the data or the component of the intent it starts.
        choose(home, R.id.web)
        assertEquals("https://wallpapers-site.example", shadowOf(home).nextStartedActivity.dataString)
        choose(home, R.id.more_apps)
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", shadowOf(home).nextStartedActivity.dataString)
        choose(home, R.id.app_humor)
        assertEquals("market://details?id=com.lappsmov.humor", shadowOf(home).nextStartedActivity.dataString)
        choose(home, R.id.settings)
        assertEquals(ComponentName(home, settings::class.java), shadowOf(home).nextStartedActivity.component)

        // Once a launcher activity of the humor package is registered, the same item opens that
        // app instead of its store page, and the drawer closes afterwards.
        val humor = ComponentName("com.lappsmov.humor", "com.lappsmov.humor.Main")
        shadowOf(home.packageManager).addActivityIfNotPresent(humor)
        shadowOf(home.packageManager).addIntentFilterForActivity(humor,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        choose(home, R.id.app_humor)
        assertEquals("com.lappsmov.humor", shadowOf(home).nextStartedActivity.component!!.packageName)
        frames(home)
        assertFalse(home.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START))
    }

    @Test
    fun theFavouritesListShowsTheSavedWallpapers() {
        val home = startHome()
        choose(home, R.id.favoritos_drawer)
        // With no favourites, the list only shows a toast and hides the top strip.
        assertEquals("You have no favourites yet", ShadowToast.getTextOfLatestToast())
        assertFalse(visible(home.findViewById(R.id.scroll_top)))

        choose(home, R.id.hot_drawer)
        waitFor("the hot wallpapers") { shows(home, "hot") }
        // Position 1 holds a wallpaper. Tapping its heart must add one like on the backend, read
        // back through read_data_lite.php, and must leave it as the only favourite.
        val hot = itemsOf(grid(home))[1]
        val screen = open(home, grid(home), 1)
        screen.findViewById<View>(R.id.l_heart).performClick()
        waitFor("the like") { likes("hot", hot.id!!) == hot.likes!!.toInt() + 1 }
        screen.finish()

        choose(home, R.id.favoritos_drawer)
        waitFor("the favourites") { grid(home).adapter?.itemCount == 1 }
        assertEquals("Favourites", text(home, R.id.fragment_seleccionado))
        settle(100)
        // Tapping the favourite opens the wallpaper screen marked as a favourite of hot, and that
        // screen must show the like count the server now holds.
        grid(home).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertTrue(intent.getBooleanExtra("fav", false))
        assertEquals("hot", intent.getStringExtra("category"))
        val favourite = Robolectric.buildActivity(wallpaper_options::class.java, intent).setup().get()
        waitFor("the likes read from the server") {
            favourite.findViewById<TextView>(R.id.txt_likes).text.toString() == (hot.likes!!.toInt() + 1).toString()
        }

        // A favourites file whose second entry has a non-numeric id and no url_img or category
        // makes the list come up with no adapter at all.
        File("data/data/com.ds.wallpup/files/fav").writeText("""{"favorite":[{"id":"7","url_img":"x","category":"hot"},{"id":"seven"}]}""")
        choose(home, R.id.favoritos_drawer)
        assertNull(grid(home).adapter)
    }
}
