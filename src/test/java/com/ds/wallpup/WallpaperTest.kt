/*
 * Robolectric tests that open the wallpaper_options screen from the home screen's lists and check
 * what it shows and does: likes text, image path and palette background, swiping with ad slots,
 * setting and downloading wallpapers, favourites, full-screen mode, the storage permission flow
 * and ads. Each test starts the home screen, takes an item from the grid or the top strip, opens
 * that item and reads state back through the small helpers below. Likes are checked both on screen
 * and through likes(category, id). The tests expect each counted action to raise the likes by
 * exactly one.
 */
package com.ds.wallpup

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs

/**
 * Native graphics mode gives bitmaps real pixels, which the palette colour checks and the
 * Bitmap.sameAs comparisons against the wallpaper manager depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {

    /**
     * Runs before each test, so checks such as the download folder being absent, or a favourite
     * being new, start from what freshApp leaves rather than from an earlier test.
     */
    @Before
    fun setUp() = freshApp()

    /**
     * Likes are compared as text because list items carry them as strings (see
     * item.likes!!.toInt() below).
     */
    private fun likesShown(screen: wallpaper_options) = screen.findViewById<TextView>(R.id.txt_likes).text.toString()

    /**
     * Reads, through the Robolectric shadow, the resource the heart drawable was made from:
     * R.drawable.heart when the wallpaper is not a favourite, R.drawable.heart2 when it is.
     */
    private fun heart(screen: wallpaper_options) =
        shadowOf(screen.findViewById<ImageView>(R.id.img_heart).drawable).createdFromResId

    /**
     * Sends a down/up pair 50 ms apart on the main card at y 100. Moving left (300 to 100) asks
     * for the next wallpaper and moving right (100 to 300) for the previous one.
     */
    private fun swipe(screen: wallpaper_options, fromX: Float, toX: Float) {
        val card = screen.findViewById<View>(R.id.card_imagen_principal)
        val now = SystemClock.uptimeMillis()
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, 100f, 0))
        settle(100)
    }

    /**
     * The cast throws unless the coordinator's background is a ColorDrawable; the tests treat
     * Color.WHITE as the value before any palette colour arrives.
     */
    private fun background(screen: wallpaper_options) =
        (screen.findViewById<View>(R.id.coordinator).background as ColorDrawable).color

    /**
     * Matches channel by channel within 11 either way and ignores alpha, so a palette colour
     * slightly off after image decoding still passes. For example, 0xB663D3 against 0xBC60CE
     * differs by 6, 3 and 5 and matches, while a red difference of 12 fails.
     */
    private fun near(expected: Int, actual: Int) =
        abs(Color.red(expected) - Color.red(actual)) < 12 && abs(Color.green(expected) - Color.green(actual)) < 12 &&
            abs(Color.blue(expected) - Color.blue(actual)) < 12

    @Test
    fun aGridWallpaperOpensWithItsImageLikesAndPaletteBackground() {
        val home = startHome()
        val item = itemsOf(grid(home))[4]
        val screen = open(home, grid(home), 4)
        assertEquals(item.likes, likesShown(screen))
        assertEquals(item.path, screen.url_img)
        // The background stays white until the palette is ready, so the test waits for any other
        // colour first; or-ing with Color.BLACK makes the expected colour opaque.
        waitFor("the palette") { background(screen) != Color.WHITE }
        assertTrue(near(0xB663D3.toInt() or Color.BLACK, background(screen)))
    }

    @Test
    fun thePaletteFallsBackFromLightToDarkVibrantToWhite() {
        val home = startHome()
        val dark = open(home, grid(home), 3)
        waitFor("the palette") { background(dark) != Color.WHITE }
        assertTrue(near(0x136839 or Color.BLACK, background(dark)))
        // Item 0 is expected to yield no usable swatch, so its background is still white after 500
        // ms.
        val plain = open(home, grid(home), 0)
        settle(500)
        assertEquals(Color.WHITE, background(plain))
    }

    @Test
    fun swipingWalksTheListShowsAdSlotsAndStopsAtBothEnds() {
        val home = startHome()
        val items = itemsOf(grid(home))
        val screen = open(home, grid(home), 8)
        swipe(screen, 300f, 100f)
        assertEquals(items[9].likes, likesShown(screen))
        // From position 9 the next swipe lands on an ad slot: banner_options holds an AdView while
        // the image and the action buttons are hidden.
        swipe(screen, 300f, 100f)
        assertTrue(visible(screen.findViewById(R.id.banner_options)))
        assertFalse(visible(screen.wallp_view()))
        assertFalse(visible(screen.findViewById(R.id.actions_buttons)))
        assertTrue(screen.findViewById<ViewGroup>(R.id.banner_options).getChildAt(0) is AdView)
        // The ad slot takes a position of its own, so the next swipe shows item 11, and two swipes
        // back from 11 pass the slot again to reach 9.
        swipe(screen, 300f, 100f)
        assertTrue(visible(screen.wallp_view()))
        assertEquals(items[11].likes, likesShown(screen))
        swipe(screen, 100f, 300f)
        swipe(screen, 100f, 300f)
        assertEquals(items[9].likes, likesShown(screen))

        // Scrolling far down repeatedly lets the adapter grow until position 48 exists; the test
        // expects that position to be the end, so a next-swipe there only shows a toast.
        while (grid(home).adapter!!.itemCount < 49) {
            grid(home).scrollBy(0, 100_000)
            settle(100)
        }
        val last = open(home, grid(home), 48)
        swipe(last, 300f, 100f)
        assertEquals("This is the last wallpaper", ShadowToast.getTextOfLatestToast())

        val first = open(home, grid(home), 0)
        // A gesture with no horizontal travel on the first wallpaper is still expected to give the
        // first-wallpaper toast and leave item 0 shown.
        swipe(first, 200f, 200f)
        assertEquals("This is the first wallpaper", ShadowToast.getTextOfLatestToast())
        assertEquals(items[0].likes, likesShown(first))
    }

    @Test
    fun aWallpaperWhoseImageCannotBeFetchedStaysOpen() {
        val home = startHome()
        // The intent carries the extras the screen reads: url_img, id, likes as a string, and top.
        // Its image URL is on closedHost(), so the fetch is expected to fail, and the screen must
        // still be open after 1000 ms.
        val intent = Intent(home, wallpaper_options::class.java).putExtra("url_img", closedHost() + "img/abs_1.jpg")
            .putExtra("id", 1).putExtra("likes", "3").putExtra("top", true)
        val screen = Robolectric.buildActivity(wallpaper_options::class.java, intent).setup().get()
        settle(1000)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aWallpaperFromTheTopStripDoesNotSwipe() {
        val home = startHome()
        // Items opened from the top strip ignore swipes: their likes stay shown and no edge toast
        // appears. assertNull can check this because Robolectric clears toasts between tests.
        val strip = home.findViewById<RecyclerView>(R.id.recycler_wallpapers_top)
        val top = itemsOf(strip)[0]
        val screen = open(home, strip, 0)
        assertEquals(top.path, screen.url_img)
        swipe(screen, 300f, 100f)
        assertEquals(top.likes, likesShown(screen))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun theChooserSetsTheWallpaperOnTheChosenScreensAndRaisesTheLikes() {
        val home = startHome()
        val item = itemsOf(grid(home))[1]
        val screen = open(home, grid(home), 1)
        val manager = shadowOf(WallpaperManager.getInstance(screen))

        screen.findViewById<View>(R.id.l_definir).performClick()
        var chooser = ShadowDialog.getLatestDialog()
        assertTrue(chooser.findViewById<ViewGroup>(R.id.ads_colocar_wallp).getChildAt(0) is AdView)
        // screen_lock sets only the lock screen: its bitmap equals the screen's bit and the system
        // bitmap stays null. The set counts as one like.
        chooser.findViewById<View>(R.id.screen_lock).performClick()
        waitFor("the wallpaper set") { ShadowToast.getTextOfLatestToast() == "Wallpaper set" }
        assertTrue(manager.getBitmap(WallpaperManager.FLAG_LOCK)?.sameAs(screen.bit) == true)
        assertNull(manager.getBitmap(WallpaperManager.FLAG_SYSTEM))
        waitFor("the like") { likes("abs", item.id!!) == item.likes!!.toInt() + 1 }
        waitFor("the like shown") { likesShown(screen) == (item.likes!!.toInt() + 1).toString() }

        // The first image is kept so that, after choosing screen_normal on the next wallpaper, the
        // lock screen can be shown to be unchanged while the home screen takes the new image.
        val first = screen.bit
        swipe(screen, 300f, 100f)
        waitFor("the next image") { !screen.bit.sameAs(first) }
        screen.findViewById<View>(R.id.l_definir).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.screen_normal).performClick()
        waitFor("the home screen") { manager.getBitmap(WallpaperManager.FLAG_SYSTEM)?.sameAs(screen.bit) == true }
        assertTrue(manager.getBitmap(WallpaperManager.FLAG_LOCK)!!.sameAs(first))

        swipe(screen, 300f, 100f)
        // Waiting until bit differs from the home wallpaper ensures the next image has loaded
        // before screen_all is pressed, so the final check proves that both screens changed.
        waitFor("the next image") { manager.getBitmap(WallpaperManager.FLAG_SYSTEM)?.sameAs(screen.bit) == false }
        screen.findViewById<View>(R.id.l_definir).performClick()
        chooser = ShadowDialog.getLatestDialog()
        chooser.findViewById<View>(R.id.screen_all).performClick()
        waitFor("both screens") {
            manager.getBitmap(WallpaperManager.FLAG_LOCK)?.sameAs(screen.bit) == true &&
                manager.getBitmap(WallpaperManager.FLAG_SYSTEM)?.sameAs(screen.bit) == true
        }
    }

    @Test
    fun downloadSavesTheImageInANewFolderAndRegistersIt() {
        val home = startHome()
        val item = itemsOf(grid(home))[3]
        val screen = open(home, grid(home), 3)
        // The download is expected to create this folder, save the image as <category>_<id>.jpg,
        // register it with the media scanner and count as one like.
        val folder = File(Environment.getExternalStorageDirectory(), "DCIM/Wallpplus")
        assertFalse(folder.exists())
        screen.findViewById<View>(R.id.l_download).performClick()
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == "The wallpaper is ready in your gallery" }
        val saved = File(folder, "abs_${item.id}.jpg")
        assertTrue(saved.length() > 0)
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.absolutePath))
        waitFor("the like") { likes("abs", item.id!!) == item.likes!!.toInt() + 1 }
    }

    @Test
    fun theHeartAddsAndRemovesTheFavouriteAndKeepsItsState() {
        val home = startHome()
        val item = itemsOf(grid(home))[5]
        val screen = open(home, grid(home), 5)
        // A new item starts out of favourites. One press turns the heart on, shows a toast, adds
        // one like and writes an entry with "id":<id> to the fav file.
        assertEquals(R.drawable.heart, heart(screen))
        screen.findViewById<View>(R.id.l_heart).performClick()
        assertEquals(R.drawable.heart2, heart(screen))
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast())
        waitFor("the like") { likes("abs", item.id!!) == item.likes!!.toInt() + 1 }
        val file = File("data/data/com.ds.wallpup/files/fav")
        assertTrue(file.readText().contains("\"id\":${item.id}"))

        // Reopening the item shows the stored state. A second press removes the entry without
        // taking the like back, as the count unchanged after 500 ms shows.
        val again = open(home, grid(home), 5)
        assertEquals(R.drawable.heart2, heart(again))
        again.findViewById<View>(R.id.l_heart).performClick()
        assertEquals(R.drawable.heart, heart(again))
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast())
        assertFalse(file.readText().contains("\"id\":${item.id}"))
        settle(500)
        assertEquals(item.likes!!.toInt() + 1, likes("abs", item.id!!))
    }

    @Test
    fun favouritesAreAddedAndRemovedOneByOne() {
        val home = startHome()
        val items = itemsOf(grid(home))
        // Items 1, 2 and 3 are added and then 2 is removed: the file must keep 1 and 3, and
        // reopened screens must show hearts to match.
        for (position in listOf(1, 2, 3)) open(home, grid(home), position).findViewById<View>(R.id.l_heart).performClick()
        open(home, grid(home), 2).findViewById<View>(R.id.l_heart).performClick()
        val saved = File("data/data/com.ds.wallpup/files/fav").readText()
        assertTrue(saved.contains("\"id\":${items[1].id}") && saved.contains("\"id\":${items[3].id}"))
        assertFalse(saved.contains("\"id\":${items[2].id}"))
        assertEquals(R.drawable.heart2, heart(open(home, grid(home), 3)))
        assertEquals(R.drawable.heart, heart(open(home, grid(home), 2)))
    }

    @Test
    fun aFavouriteRaisesTheLikesOfItsOwnCategory() {
        val home = startHome()
        choose(home, R.id.hot_drawer)
        waitFor("the hot wallpapers") { shows(home, "hot") }
        val hot = itemsOf(grid(home))[0]
        open(home, grid(home), 0).findViewById<View>(R.id.l_heart).performClick()
        waitFor("the like") { likes("hot", hot.id!!) == hot.likes!!.toInt() + 1 }

        // The abstract section is chosen before favourites, so the download below shows that the
        // like goes to the favourite's own hot category, not to the section last chosen.
        choose(home, R.id.abstracto_drawer)
        waitFor("the abstract wallpapers") { shows(home, "abs") }
        choose(home, R.id.favoritos_drawer)
        waitFor("the favourites") { grid(home).adapter?.itemCount == 1 }
        settle(100)
        val favourite = open(home, grid(home), 0)
        favourite.findViewById<View>(R.id.l_download).performClick()
        waitFor("the like of the favourite") { likes("hot", hot.id!!) == hot.likes!!.toInt() + 2 }
    }

    @Test
    fun fullScreenDropsTheFrameAndEnablesZoomUntilPressedAgainOrBack() {
        val home = startHome()
        val screen = open(home, grid(home), 1)
        val card = screen.findViewById<CardView>(R.id.card_imagen_principal)
        val actions = screen.findViewById<View>(R.id.l_acciones)
        // Round 0 leaves full screen by pressing the button again and round 1 by pressing back.
        // Full screen zeroes the card's left margin and radius, hides the actions and switches the
        // image to MATRIX scaling; leaving restores margin 25 and radius 20, and back must not
        // finish the activity.
        repeat(2) { round ->
            screen.findViewById<View>(R.id.l_fullscreen).performClick()
            assertEquals(0, (card.layoutParams as RelativeLayout.LayoutParams).leftMargin)
            assertEquals(0f, card.radius, 0f)
            assertFalse(visible(actions))
            assertEquals(ImageView.ScaleType.MATRIX, screen.wallp_view().scaleType)
            if (round == 0) screen.findViewById<View>(R.id.l_fullscreen).performClick() else screen.onBackPressed()
            assertEquals(25, (card.layoutParams as RelativeLayout.LayoutParams).leftMargin)
            assertEquals(20f, card.radius, 0f)
            assertTrue(visible(actions))
        }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutStoragePermissionItExplainsThenAsksAndLeavesOnDenial() {
        val home = startHome()
        // With granted = false, an explanation dialog comes first, found by its
        // bt_entendido_permisos button; pressing that button closes the dialog and requests
        // storage permission.
        val screen = open(home, grid(home), 1, granted = false)
        val explanation = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.bt_entendido_permisos) != null }
        explanation.findViewById<View>(R.id.bt_entendido_permisos).performClick()
        assertFalse(explanation.isShowing)
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))

        // Each result array has two entries to match the request. All granted shows a toast and
        // keeps the screen; all denied shows a toast and finishes it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Storage permission granted", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("WallpUp needs storage permission to save wallpapers", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun bannersShowAndTheInterstitialIsShownWhenLoaded() {
        val home = startHome()
        val screen = open(home, grid(home), 1)
        assertTrue(screen.findViewById<ViewGroup>(R.id.ads_wallpapers).getChildAt(0) is AdView)
        assertTrue(screen.findViewById<ViewGroup>(R.id.banner_options).getChildAt(0) is AdView)
        assertTrue(screen.interstitialAd.isLoaded)
        // The first download uses up the interstitial: it is no longer loaded, and a dialog whose
        // content is an AdView is among those shown.
        screen.findViewById<View>(R.id.l_download).performClick()
        assertFalse(screen.interstitialAd.isLoaded)
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) is AdView })
        waitFor("the download") { ShadowToast.getTextOfLatestToast() == "The wallpaper is ready in your gallery" }

        // The test expects the interstitial to be loaded again once a wallpaper is set, and used
        // up by the next set.
        screen.findViewById<View>(R.id.l_definir).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.screen_normal).performClick()
        waitFor("the wallpaper set") { ShadowToast.getTextOfLatestToast() == "Wallpaper set" }
        assertTrue(screen.interstitialAd.isLoaded)
        screen.findViewById<View>(R.id.l_definir).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.screen_normal).performClick()
        waitFor("the interstitial") { !screen.interstitialAd.isLoaded }
    }
}
