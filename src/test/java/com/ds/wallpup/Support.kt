package com.ds.wallpup

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.google.android.material.navigation.NavigationView
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.RecyclerView
import com.ds.wallpup.fragments.wp_favoritos
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.WallpaperServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/** The backend stand-in of the tests, started once on a free port of 127.0.0.1. */
object Backend {
    val server: WallpaperServer by lazy { WallpaperServer.start(0, 25) }
    val host get() = "http://127.0.0.1:${server.port()}/"
}

/** An address of 127.0.0.1 where nothing answers. */
fun closedHost() = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }

/** A backend that passes each call on to the stand-in only once the test lets it through [gate]. */
class HeldBackend : java.io.Closeable {
    val gate = Semaphore(0)
    val received = AtomicInteger()
    val answered = AtomicInteger()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            received.incrementAndGet()
            gate.acquire()
            val answer = post(exchange.requestURI.path.drop(1), exchange.requestBody.readBytes())
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
            answered.incrementAndGet()
        }
        start()
    }
    val host = "http://127.0.0.1:${http.address.port}/"

    override fun close() = http.stop(0)
}

/** Runs the main looper, as the host does, until [done] holds. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        step()
    }
}

/** Lets 10 ms pass for the app's threads and its main looper alike. */
private fun step() {
    Thread.sleep(10)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
}

/** Runs the main looper for [ms] milliseconds. */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) step()
}

/** A fresh app: the backend stand-in as host, no favourites, no prompts at launch. */
fun freshApp() {
    System.setProperty("wallpup.host", Backend.host)
    File("data/data/com.ds.wallpup/files/fav").delete()
    wp_favoritos.list_favorites.clear()
    Home.start_app = true
    RuntimeEnvironment.getApplication().getSharedPreferences("values_config", Context.MODE_PRIVATE).edit()
        .putBoolean("open_one", false).putInt("count_entry", 5).commit()
}

/** Draws the activity frame by frame for [ms] of its clock, as a display does, so animations run. */
fun frames(activity: android.app.Activity, ms: Long = 400) {
    val root = activity.window.decorView
    val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
    repeat((ms / 16).toInt()) {
        root.draw(canvas)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
}

/** Picks an item of Home's drawer. */
fun choose(home: Home, item: Int) {
    home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
    settle(50)
}

fun grid(activity: android.app.Activity) = activity.findViewById<RecyclerView>(R.id.recycler_wallpapers)

fun itemsOf(list: RecyclerView) = (list.adapter as Utils.adapter_wallpapers).mItems

/** Whether the grid shows the wallpapers of a category (by the paths the backend gives them). */
fun shows(activity: android.app.Activity, category: String) =
    (grid(activity)?.adapter as? Utils.adapter_wallpapers)?.mItems?.firstOrNull()?.path?.contains("/${category}_") == true

/** Home started as the app starts it, once the abstract category is in its grid. */
fun startHome(): Home {
    val home = Robolectric.buildActivity(Home::class.java).setup().get()
    waitFor("the abstract wallpapers") { shows(home, "abs") }
    settle(100)
    return home
}

/** Taps a wallpaper of a list and opens the wallpaper screen it starts, with storage permission. */
fun open(home: android.app.Activity, list: RecyclerView, position: Int, granted: Boolean = true): wallpaper_options {
    list.scrollToPosition(position)
    settle(50)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    val intent = shadowOf(home).nextStartedActivity
    val screen = Robolectric.buildActivity(wallpaper_options::class.java, intent).setup().get()
    waitFor("the wallpaper's image") { screen.wallp_view().drawable != null && runCatching { screen.bit }.isSuccess }
    settle(200)
    return screen
}

fun wallpaper_options.wallp_view() = findViewById<android.widget.ImageView>(R.id.wallp_view)

fun visible(view: View) = view.visibility == View.VISIBLE

/** The likes the backend reports for a wallpaper, through read_data_lite.php. */
fun likes(category: String, id: Int): Int {
    val answer = post("read_data_lite.php", "t=$category&id=$id".toByteArray()).toString(Charsets.UTF_8)
    return Regex("\"likes\":(\\d+)").find(answer)!!.groupValues[1].toInt()
}

/** The stand-in's answer to a form posted to one of its endpoints. */
private fun post(endpoint: String, form: ByteArray): ByteArray {
    val connection = URL(Backend.host + endpoint).openConnection() as HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write(form) }
    return connection.inputStream.use { it.readBytes() }
}
