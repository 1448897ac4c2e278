package com.ds.wallpup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import stub.WallpaperServer

import java.io.File
import java.time.Duration

/**
 * Starts WallpUp with Robolectric as its host: the backend stand-in on 127.0.0.1, then the
 * launcher activity, Splash_screen, carried on to Home once the splash delay has passed and the
 * server has answered. Prints what Home shows and draws it to target/home.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = WallpaperServer.start(0, 25)
        System.setProperty("wallpup.host", "http://127.0.0.1:${server.port()}/")

        val splash = Robolectric.buildActivity(Splash_screen::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val home = Robolectric.buildActivity(Home::class.java, shadowOf(splash).nextStartedActivity).setup().get()

        // The host's event loop: runs until the server's wallpapers are in the grid and their
        // images have had time to arrive.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end &&
            home.findViewById<RecyclerView>(R.id.recycler_wallpapers)?.adapter == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        println("Home: " + home.findViewById<TextView>(R.id.fragment_seleccionado)?.text +
            " - " + home.findViewById<TextView>(R.id.total_wallpapers)?.text +
            ", grid: " + Utils.list_selected.count { it.path != null } + " wallpapers" +
            ", top strip: " + home.findViewById<RecyclerView>(R.id.recycler_wallpapers_top).adapter?.itemCount + " wallpapers")

        val root = home.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drawn to " + File("home.png").absolutePath)
        server.stop()
    }
}
