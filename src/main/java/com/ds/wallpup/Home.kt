/*
 * Home screen of a wallpaper app: a navigation drawer whose category items swap a fresh fragment
 * into R.id.controlador, plus a banner ad at the bottom. onCreate builds shared state first:
 * preferences, the Volley queue and the top-strip views held in companions of Home and Utils. It
 * then runs the launch dialogs in leerConfig and calls start_app. The start_app.php reply either
 * shows an update prompt, or stores the top, all and total lists in Utils and shows wp_abstracto
 * after starting the ad-consent check. Back presses pass through a drawer close and an exit dialog
 * that reports the cache size and can empty the cache first.
 */
package com.ds.wallpup

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_VIEW
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Utils.Companion.all_wallpapers
import com.ds.wallpup.Utils.Companion.mRecyclerView_top
import com.ds.wallpup.Utils.Companion.queue
import com.ds.wallpup.Utils.Companion.top_wallpapers
import com.ds.wallpup.Utils.Companion.total_wallpapers
import com.ds.wallpup.fragments.wp_abstracto
import com.ds.wallpup.fragments.wp_animales
import com.ds.wallpup.fragments.wp_anime
import com.ds.wallpup.fragments.wp_caricaturas
import com.ds.wallpup.fragments.wp_deportes
import com.ds.wallpup.fragments.wp_favoritos
import com.ds.wallpup.fragments.wp_hot
import com.ds.wallpup.fragments.wp_minimalista
import com.ds.wallpup.fragments.wp_naturaleza
import com.ds.wallpup.fragments.wp_navidad
import com.ds.wallpup.fragments.wp_paisajes
import com.ds.wallpup.fragments.wp_tecnologia
import com.ds.wallpup.fragments.wp_vehiculos
import com.ds.wallpup.fragments.wp_videojuegos
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class Home : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Taken from supportFragmentManager when the activity is built, and used for every drawer swap
     * and for the fragment shown after the start reply.
     */
    private var fragmentManager: FragmentManager = supportFragmentManager
    /**
     * Set true only by the exit dialog's two leave buttons, just before they call onBackPressed
     * again, so that call reaches super and finishes; it is cleared right after.
     */
    private var exit = false
    lateinit var drawer: DrawerLayout
    lateinit var consentForm: ConsentForm
    lateinit var adview: AdView


    companion object {
        lateinit var mySharePreferences: SharedPreferences
        lateinit var view_top: View
        /**
         * Starts true and is set false when the start request fails.
         */
        var start_app = true
        lateinit var categoria_selected: String
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Has to run before leerConfig, which reads and writes these preferences.
        mySharePreferences = getSharedPreferences("values_config", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_home)


        // This queue is the one start_app stops and replaces, and the one onDestroy stops.
        queue = Volley.newRequestQueue(this)
        mRecyclerView_top = findViewById(R.id.recycler_wallpapers_top)
        view_top = findViewById(R.id.scroll_top)
        view_top.visibility = View.VISIBLE

        val toolbar: androidx.appcompat.widget.Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        drawer = findViewById(R.id.drawer_layout)

        val toggle = ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )

        drawer.addDrawerListener(toggle)
        toggle.syncState()
        // The drawer opens on every creation, recreations included.
        drawer.openDrawer(Gravity.START)

        val navigationView = findViewById<NavigationView>(R.id.nav_view)

        navigationView.setNavigationItemSelectedListener(this)

        // Recolours the "others" menu title white: a ForegroundColorSpan covering indices 0 to its
        // full length replaces the plain title.
        val othersItem = navigationView.menu.findItem(R.id.others)
        val mNewTitle = othersItem.title
        val mNewTitleSpannable = SpannableString(mNewTitle)
        val spanColor = ContextCompat.getColor(this, android.R.color.white)
        mNewTitleSpannable.setSpan(ForegroundColorSpan(spanColor), 0, mNewTitle.length, 0)
        othersItem.title = mNewTitleSpannable


        leerConfig()

        // A fresh start fetches start_app.php, and so does a recreation that found no fragment in
        // R.id.controlador, as when the start had not answered or had failed.
        if (savedInstanceState == null || supportFragmentManager.findFragmentById(R.id.controlador) == null) {
            start_app()
        } else {
            // Stores the fragment now in R.id.controlador into the saved bundle under the key
            // "fragment".
            supportFragmentManager.putFragment(
                savedInstanceState,
                "fragment",
                supportFragmentManager.findFragmentById(R.id.controlador)!!
            )
        }

        // FULL_WIDTH spans the screen; the height is 55 dp. The first load uses a plain request,
        // and the consent callbacks later reload this same view with an "npa" extra.
        adview = AdView(this)
        adview.adSize = AdSize(AdSize.FULL_WIDTH, 55)

        adview.adUnitId = Utils().banner_ads
        val adContainer: RelativeLayout = findViewById(R.id.banner_home)
        adContainer.addView(adview)

        // The request names the test device id held in Utils.
        val adRequest = AdRequest.Builder().addTestDevice(Utils().test_ads).build()

        adview.loadAd(adRequest)

    }

    /**
     * Hides the top strip while wp_favoritos is in R.id.controlador and shows it for any other
     * fragment, before the activity resumes.
     */
    override fun onResume() {
        // On return from another screen the top strip shows over a category, not over the
        // favourites, even when a drawer link showed it on the way out.
        view_top.visibility =
                if (supportFragmentManager.findFragmentById(R.id.controlador) is wp_favoritos) View.GONE else View.VISIBLE

        super.onResume()
    }

    /**
     * Posts t=abs to start_app.php. The reply routes to an update prompt or to the normal start;
     * an error shows a toast and clears the start_app flag.
     */
    fun start_app() {

        // Stopping the queue from onCreate and building a new one means no older queued request
        // from this activity delivers alongside the new start request.
        queue.stop()
        queue = Volley.newRequestQueue(this)

        val request = object : StringRequest(
                Request.Method.POST,
                Utils().host +
                        "start_app.php",
                Response.Listener<String> { response ->
                    val obj: JSONObject = JSONObject(response)
                    val version: JSONArray = obj.getJSONArray("version")
                    val top: JSONArray = obj.getJSONArray("top")
                    val all: JSONArray = obj.getJSONArray("all")
                    val total: JSONArray = obj.getJSONArray("total")
                    // Reads bundle, url and mensaje from the first object of the version array;
                    // the other arrays are read whole.
                    val version_code = version.optJSONObject(0).get("bundle")
                    val url_apk = version.optJSONObject(0).get("url")
                    val mensaje_update = version.optJSONObject(0).get("mensaje")

                    // The server offers a newer build than this one
                    if (version_code.toString().toInt() > 25) {
                        // Example: a bundle of 26 exceeds 25 and opens this prompt, and no
                        // category is loaded. A bundle of 25 or less takes the else branch
                        // instead.
                        val alertdialog = Utils().crearDialog(
                                this,
                                R.layout.alert_actualizar,
                                false
                        )
                        alertdialog.show()

                        // The dialog's views are looked up only after show().
                        val tv_info_update: TextView = alertdialog.findViewById(R.id.tv_info_update)
                        tv_info_update.text = mensaje_update.toString()
                        val bt_actualizar = alertdialog.findViewById<TextView>(R.id.bt_actualizar)
                        // The button opens the server-given link with ACTION_VIEW. The dialog
                        // stays open, so the prompt remains on return.
                        bt_actualizar.setOnClickListener {
                            startActivity(
                                    Intent(ACTION_VIEW).setData(
                                            Uri.parse(url_apk.toString())
                                    )
                            )
                        }

                    } else {
                        // The lists are kept as JSON strings in Utils companions. total comes from
                        // the "total" key of the first object in its array.
                        top_wallpapers = top.toString()
                        all_wallpapers = all.toString()
                        total_wallpapers = total.optJSONObject(0).get("total").toString()

                        // Consent is checked only on the normal start path, never under the update
                        // prompt.
                        actualizarConsent()
                        // The answer may come after the activity saved its state, in the background.
                        fragmentManager.beginTransaction()
                                .replace(R.id.controlador, wp_abstracto())
                                .commitAllowingStateLoss()

                    }


                },
                Response.ErrorListener { error ->
                    Toast.makeText(this, getString(R.string.error_conexion), Toast.LENGTH_LONG).show()
                    // With no start data, the abstract item of the drawer requests its section.
                    start_app = false
                }) {
            override fun getParams(): Map<String, String> {
                val parameters = HashMap<String, String>()
                parameters["t"] = "abs"
                return parameters
            }
        }

        // Allows one retry with backoff multiplier 1, so the retry's timeout is doubled: with a
        // limit of L ms, the first try waits L and the retry 2L.
        request.retryPolicy = DefaultRetryPolicy(
                Utils().limit_time_volley,
                1,
                1f
        )



        queue.add(request)
        // Empties the new queue's response cache right after the request is added.
        queue.cache.clear()
    }

    @Throws(MalformedURLException::class)
    fun actualizarConsent() {
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("pub-0000000000000000")
        // URL's constructor can throw MalformedURLException, which the @Throws annotation
        // declares.
        val url = URL("https://policies.example/politicas.html")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
                if (consentStatus == ConsentStatus.UNKNOWN) {

                    // consentForm is assigned only in this branch; mostrarConsent runs from
                    // onConsentFormLoaded, so the form exists by then.
                    consentForm = ConsentForm.Builder(this@Home, url)
                            .withListener(object : ConsentFormListener() {
                                override fun onConsentFormLoaded() {
                                    super.onConsentFormLoaded()
                                    mostrarConsent()

                                }

                                override fun onConsentFormError(reason: String?) {
                                    super.onConsentFormError(reason)
                                    Log.i("prueba", "error ->  " + reason)
                                    if (consentStatus == ConsentStatus.UNKNOWN) {
                                        val extras = Bundle()
                                        // A form that fails to load still reloads the banner, with
                                        // the string of PERSONALIZED's ordinal as the "npa" value.
                                        extras.putString("npa", ConsentStatus.PERSONALIZED.ordinal.toString())
                                        val request = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter().javaClass, extras).build()
                                        adview.loadAd(request)
                                    }
                                }

                                override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                                    super.onConsentFormClosed(consentStatus, userPrefersAdFree)
                                    val extras = Bundle()
                                    // This consentStatus is the one chosen in the form, shadowing
                                    // the outer one; its enum ordinal is sent as a string in
                                    // "npa".
                                    extras.putString("npa", consentStatus!!.ordinal.toString())
                                    val request = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter().javaClass, extras).build()
                                    adview.loadAd(request)
                                }

                            })
                            .withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption()
                            .build()
                    consentForm.load()

                }
            }

            override fun onFailedToUpdateConsentInfo(reason: String?) {
                Log.i("prueba", "Error al cargar -> " + reason)
            }

        })
    }

    /**
     * Only safe after consentForm is assigned in actualizarConsent.
     */
    fun mostrarConsent() {
        consentForm.show()
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so no further queued request is processed
        // after the activity goes.
        queue.stop()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // When R.id.controlador holds a fragment after restore, it is written back into the
        // restored bundle under "fragment".
        supportFragmentManager.findFragmentById(R.id.controlador)?.let {
            supportFragmentManager.putFragment(savedInstanceState, "fragment", it)
        }
    }

    /**
     * Three steps: an open drawer is closed; otherwise the exit dialog opens; only after a dialog
     * button has set exit does the press reach super.
     */
    override fun onBackPressed() {

        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        } else {
            if (!exit) {
                crearAlertExit()
            } else {
                super.onBackPressed()
                exit = false
            }
        }

    }

    /**
     * Builds the exit dialog. Clean and leave both set exit and re-enter onBackPressed; clean
     * deletes the cache directory first. Cancel only dismisses, so exit stays false and the next
     * back press shows the dialog again.
     */
    fun crearAlertExit() {

        val alertDialog = Utils().crearDialog(
                this,
                R.layout.alert_exit,
                false
        )

        val tv = alertDialog.findViewById<TextView>(R.id.text_cache)

        // obtenerCache truncates, so a cache under 1,024,000 bytes shows as 0 MB.
        tv.text = getString(R.string.cache_total) + " " + obtenerCache() + " MB"

        alertDialog.findViewById<LinearLayout>(R.id.bt_clean_cache)
                .setOnClickListener {
                    val ruta = File(cacheDir.path)
                    // deleteRecursively removes the cache directory itself along with its
                    // contents.
                    limpiarCache(ruta)
                    exit = true
                    onBackPressed()

                }

        alertDialog.findViewById<TextView>(R.id.bt_no_clean_cache)
                .setOnClickListener {
                    exit = true
                    onBackPressed()

                }
        alertDialog.findViewById<TextView>(R.id.bt_cancelar)
                .setOnClickListener {
                    alertDialog.dismiss()

                }


        alertDialog.show()

    }

    // Size of the cache directory, in MB
    fun obtenerCache(): Long {

        // Adds the byte lengths of files directly in the cache directory, with subfolders summed
        // by recorrerCarpetasCache.
        var recorrer: Long = 0

        if (File(cacheDir.path).exists()) {
            File(cacheDir.path).list().forEach {

                val ruta = cacheDir.path + "/" + it

                if (File(ruta).isDirectory) {
                    recorrer += recorrerCarpetasCache(ruta)
                } else {
                    recorrer += File(ruta).length()
                }
            }

        }

        // Divides by 1,024,000, not 1,048,576, with integer division. Example: 5,000,000 bytes
        // gives 4.
        return recorrer / 1024000
    }

    /**
     * Returns the byte total of every file below path, recursing into each subfolder. It returns
     * bytes, not MB, since only obtenerCache divides.
     */
    fun recorrerCarpetasCache(path: String): Long {
        val folder = File(path)
        val files = folder.list()
        var recorrer: Long = 0
        for (file in files) {

            val ruta = path + "/" + file
            if (File(ruta).isDirectory) {
                recorrer += recorrerCarpetasCache(ruta)
            } else {
                recorrer += File(ruta).length()
            }
        }
        return recorrer
    }

    /**
     * The Boolean result of deleteRecursively is ignored.
     */
    fun limpiarCache(ruta: File) {
        ruta.deleteRecursively()
    }

    /**
     * Each category item replaces R.id.controlador with a new instance without adding to the back
     * stack, so back never steps through categories. The web, settings, more-apps and other-app
     * items start activities instead. Every item closes the drawer and returns true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.hot_drawer -> {

                // Plain commit, unlike the start reply's commitAllowingStateLoss, since drawer
                // taps happen while the activity is running.
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_hot())
                        .commit()
            }

            R.id.abstracto_drawer -> {

                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_abstracto())
                        .commit()

            }

            R.id.minimalista_drawer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_minimalista())
                        .commit()

            }
            R.id.paisajes_drawer -> {

                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_paisajes())
                        .commit()

            }
            R.id.naturaleza_drawer -> {

                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_naturaleza())
                        .commit()

            }
            R.id.anime_drawer ->{
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_anime())
                        .commit()
            }
            R.id.caricaturas_drawer ->{
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_caricaturas())
                        .commit()
            }
            R.id.tecnologia_drawer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_tecnologia())
                        .commit()
            }

            R.id.vehiculos_drawer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_vehiculos())
                        .commit()
            }
            R.id.games_drawer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_videojuegos())
                        .commit()
            }
            R.id.favoritos_drawer -> {
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_favoritos())
                        .commit()
            }
            R.id.deportes_drawer ->{
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_deportes())
                        .commit()
            }
            R.id.animales_drawer ->{
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_animales())
                        .commit()
            }
            R.id.navidad_drawer ->{
                fragmentManager.beginTransaction()
                        .replace(R.id.controlador, wp_navidad())
                        .commit()
            }
            R.id.web -> {
                startActivity(
                        Intent(ACTION_VIEW).setData(
                                Uri.parse("https://wallpapers-site.example")
                        )
                )
            }
            R.id.settings -> {
                startActivity(
                        Intent(this, settings::class.java)
                )
            }
            R.id.more_apps -> {
                startActivity(
                        Intent(ACTION_VIEW).setData(
                                Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
                        )
                )
            }

            R.id.app_humor ->{
                // The app is opened directly when installed. Otherwise a market: link is used, or
                // the store's web page where no app handles that scheme.
                val launchIntent = packageManager.getLaunchIntentForPackage("com.lappsmov.humor")
                if (launchIntent != null) {
                    // setFlags replaces any flags on the copied launch intent with
                    // FLAG_ACTIVITY_NEW_TASK.
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                    startActivity(Intent(launchIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }else{
                    try {
                        startActivity(
                                Intent(ACTION_VIEW).setData(
                                        Uri.parse("market://details?id=com.lappsmov.humor")
                                )
                        )
                    } catch (e: ActivityNotFoundException) {
                        startActivity(Intent(ACTION_VIEW).setData(
                                Uri.parse("https://play.google.com/store/apps/details?id=com.lappsmov.humor")))
                    }
                }

            }

        }

        // A category chosen here shows its top strip; wp_favoritos hides it itself.
        view_top.visibility = View.VISIBLE
        // Returning true marks the tapped item as the selected one in the NavigationView.
        drawer.closeDrawer(Gravity.START)
        return true
    }

    /**
     * Drives the launch dialogs from preferences. Trace: launches 1 and 2 take the else branch and
     * store count_entry 1 and 2. Launch 3, not yet rated, finds 2 and shows the rate dialog.
     * Either button there leads the next launch into the else branch, which counts 3, so the
     * dialog never returns.
     */
    fun leerConfig() {

        if (!mySharePreferences.getBoolean("califico", false) &&
                mySharePreferences.getInt("count_entry", 0) == 2) {
            rateToApp_AlertDialog()
        } else {
            val count2 = mySharePreferences.getInt("count_entry", 0) + 1
            // The else branch writes califico false on every pass, so a stored true is cleared on
            // the next launch.
            mySharePreferences.edit().putBoolean("califico", false).apply()
            mySharePreferences.edit().putInt("count_entry", count2).apply()
        }

        // The first-run dialog appears on every launch until its button stores open_one false.
        // Closing it any other way leaves it to show again.
        if (mySharePreferences.getBoolean("open_one", true)) {
            val alertDialog = Utils().crearDialog(
                    this,
                    R.layout.alert_start,
                    false
            )

            // Shows the Android release string and codename reported by Build.VERSION.
            alertDialog.findViewById<TextView>(R.id.version_so).text =
                    getString(R.string.version_so) + " " + Build.VERSION.RELEASE +
                    " - " + Build.VERSION.CODENAME

            alertDialog.findViewById<TextView>(R.id.bt_entendido).let { bt_entendido ->
                bt_entendido.setOnClickListener {
                    mySharePreferences.edit().putBoolean("open_one", false).apply()
                    alertDialog.dismiss()
                }
            }
            alertDialog.show()
        }
    }

    /**
     * Builds the rate dialog for leerConfig. "Later" raises count_entry past 2, and "rate" stores
     * califico true and opens this package's Play Store page; both dismiss it.
     */
    fun rateToApp_AlertDialog() {


        val alertDialog = Utils().crearDialog(this, R.layout.alert_rate, false)


        alertDialog.findViewById<TextView>(R.id.bt_despues).let { bt_despues ->

            bt_despues.setOnClickListener {
                // Moving count_entry off 2 is what keeps leerConfig from showing this dialog
                // again.
                val count_re = mySharePreferences.getInt("count_entry", 0) + 1
                mySharePreferences.edit().putInt("count_entry", count_re).apply()
                alertDialog.dismiss()

            }

        }
        alertDialog.findViewById<TextView>(R.id.bt_valorar).let { bt_valorar ->

            bt_valorar.setOnClickListener {

                mySharePreferences.edit().putBoolean("califico", true).apply()

                val uri = Uri.parse("https://play.google.com/store/apps/details?id=" +
                        packageName
                )

                startActivity(Intent(ACTION_VIEW).setData(uri))
                alertDialog.dismiss()
            }

        }

        alertDialog.show()

    }


}
