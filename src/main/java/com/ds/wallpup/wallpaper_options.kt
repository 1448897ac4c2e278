/*
 * Shows one wallpaper from a URL passed in the intent and lets the user browse a shared list by
 * swiping, set the image as wallpaper, save it to the gallery, mark it as a favourite and send a
 * like to the server. The values url_img, id_img and pos name the current image, and
 * changed_background loads that image into bit on a worker thread. ChangedWallpaper and
 * DownloadIMG both read bit, so they act on whatever image was loaded last. Each of these tasks
 * needs crearDialogoDescarga to run first, because their onPostExecute dismisses progressDialog.
 * The colocar flags must be set before ChangedWallpaper runs, and that task clears them when it
 * finishes.
 */
package com.ds.wallpup

import android.Manifest
import android.app.Dialog
import android.app.WallpaperManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.palette.graphics.Palette

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.ds.wallpup.Utils.Companion.list_selected
import com.ds.wallpup.fragments.wp_favoritos
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

import java.io.File
import java.io.FileOutputStream
import java.net.URL

import kotlinx.android.synthetic.main.activity_wallpaper_options.*

import org.json.JSONArray
import org.json.JSONObject

import uk.co.senab.photoview.PhotoViewAttacher

/**
 * Holds the state shared by the swipe handlers, the ads, the favourites file, the Volley calls and
 * the three inner AsyncTasks; every task reads this activity's fields when it runs, not values
 * copied when it was created.
 */
class wallpaper_options : AppCompatActivity() {

    /**
     * The chooser for the wallpaper target, set only on Android N and later in colocarWallpaper.
     */
    lateinit var dialog : Dialog
    /**
     * The last bitmap decoded from url_img on a worker thread. Until the next fetch finishes, it
     * can still hold the image shown before a swipe.
     */
    lateinit var bit : Bitmap
    lateinit var file : File
    lateinit var palet_s : Palette.Swatch
    /**
     * Created in loadAds at the end of onCreate. The download listener only reads it later, when
     * the user taps.
     */
    lateinit var interstitialAd : InterstitialAd
    /**
     * Dismissed by the onPostExecute of ChangedWallpaper and DownloadIMG, so it must be created
     * before either task starts.
     */
    lateinit var progressDialog: Dialog

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    var solicitarpermiso = 1
    /**
     * Index of the current entry in list_selected, first taken from the "pos" extra.
     */
    var pos = 0

    var descargarWallpaper = false
    /**
     * Guards both halves of ChangedWallpaper: with it false, the task sets nothing and its
     * onPostExecute does nothing.
     */
    var colocarWallpaper = false

    /**
     * Exactly one of these three target flags is set for each choice in colocarWallpaper, and
     * ChangedWallpaper resets all of them afterwards.
     */
    var colocarHomeScreen = false
    var colocarLockScreen = false
    var colocarAllScreen = false

    /**
     * Read from the intent on every access, so it always matches the "fav" extra that opened the
     * screen.
     */
    val favoriteActivity: Boolean get() = intent.getBooleanExtra("fav", false)

    /**
     * Download folder under DCIM on external storage, built when the activity object is
     * constructed.
     */
    var FileGuardado = File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Wallpplus/")
    /**
     * Full-screen state; allScreenFun flips it and onBackPressed checks it.
     */
    private var allScreen = false

    var url_img = ""
    var category = ""
    var id_img = 0

    /**
     * Order matters: the likes label and the image are filled in first, then the listeners are
     * wired, then favourites are read to pick the heart icon, and the ads are created last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallpaper_options)

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            solicitarPermisos()
        }

        // The image URL, id and list position come from the launching intent; a missing id or
        // position defaults to 0.
        url_img = intent.getStringExtra("url_img")
        id_img = intent.getIntExtra("id", 0)
        pos = intent.getIntExtra("pos", 0)
        var fav_activity = intent.getBooleanExtra("fav", false)
        var top_activity = intent.getBooleanExtra("top", false)

        // Only favourites fetch their like count from the server, using the stored category. Other
        // entry points pass the count ready in the "likes" extra.
        if(intent.getBooleanExtra("fav", false)){
            category = intent.getStringExtra("category")
            getDataImg()
        }else{
            txt_likes.text = intent.getStringExtra("likes")
        }



        // Glide shows the image, while changed_background separately downloads the same URL to get
        // a bitmap for the palette, the wallpaper and the download.
        Glide.with(this).load(url_img).into(wallp_view)
        changed_background().execute()

        l_definir.setOnClickListener {
            colocarWallpaper()
        }

        l_fullscreen.setOnClickListener {
            allScreenFun()
        }

        // The interstitial is shown if it has loaded, otherwise a new one starts loading. The
        // download starts either way.
        l_download.setOnClickListener {
            if(interstitialAd.isLoaded){
                interstitialAd.show()
            }else{
                interstitialAd.loadAd(AdRequest.Builder().build())
            }
            val mensaje = getString(R.string.descarga_imagen)
            crearDialogoDescarga(mensaje)
            DownloadIMG().execute()
        }

        // Toggles the favourite state and rewrites the favourites file, then plays the zoom
        // animation on the heart.
        l_heart.setOnClickListener {
            functionsFavorite(1)


            val zoomimg = AnimationUtils.loadAnimation(this, R.anim.zoom_img)
            zoomimg.interpolator = AccelerateDecelerateInterpolator()
            zoomimg.duration = 500
            img_heart.setAnimation(zoomimg)
        }

        // Mode 2 only reads the favourites to choose between the empty and the filled heart.
        functionsFavorite(2)
        loadAds()

        // Swiping through list_selected is turned on only when the screen was opened from neither
        // the favourites nor the top list.
        if(!fav_activity && !top_activity){
            controlImage()
        }

    }

    /**
     * Compares the x position at touch-down with the one at touch-up. For example, down at 300 and
     * up at 120 means a leftward swipe, so the next image loads. Up at the same x, as in a plain
     * tap, counts as going back. Returning true consumes the events, so the card receives the
     * ACTION_UP.
     */
    private fun controlImage(){

        var pox = 0.0f
        card_imagen_principal.setOnTouchListener { v, event ->
            when (event.action){
                MotionEvent.ACTION_DOWN ->{
                    pox = event.x
                }
                MotionEvent.ACTION_UP ->{
                    if(pox > event.x){
                        adelantarWallpaper()
                    }else{
                        regresarWallpaper()
                    }
                }
            }
            true
        }
    }

    private fun adelantarWallpaper(){
       // Moves forward only while an entry remains. With 5 entries and pos 3, pos becomes 4; at
       // pos 4 the toast is shown instead.
       if(list_selected.size-1>pos){
           pos++
           if(list_selected[pos].path==null){
               banner_options.visibility = View.VISIBLE
               wallp_view.visibility = View.GONE
               actions_buttons.visibility = View.GONE
           }else{

               // Coming from a banner entry, the image and buttons are made visible again.
               if(banner_options.visibility==View.VISIBLE){
                   banner_options.visibility = View.GONE
                   wallp_view.visibility = View.VISIBLE
                   actions_buttons.visibility = View.VISIBLE
               }

               // An entry that has a path must also have an id here, because the non-null
               // assertion throws on a null id.
               url_img = list_selected[pos].path!!
               id_img = list_selected[pos].id!!
               // Starts a new background fetch, so the colours, bit and later wallpaper or
               // download follow the new entry.
               changed_background().execute()

               val animation = AnimationUtils.loadAnimation(this, R.anim.next_img)
               animation.interpolator = LinearInterpolator()
               animation.duration = 200
               card_imagen_principal.setAnimation(animation)
               // The new image is loaded only when the slide animation ends, and url_img is read
               // at that moment.
               card_imagen_principal.animation.setAnimationListener(object: Animation.AnimationListener {
                   override fun onAnimationEnd(animation: Animation?) {
                       Glide.with(this@wallpaper_options).load(url_img).into(wallp_view)
                   }

                   override fun onAnimationStart(animation: Animation?) {

                   }

                   override fun onAnimationRepeat(animation: Animation?) {
                   }

               })
               // The like count and the heart icon are taken from the newly selected entry.
               txt_likes.text = list_selected[pos].likes
               functionsFavorite(2)
           }

       }else{
           Toast.makeText(this, this.getString(R.string.llegamos_inicio), Toast.LENGTH_LONG).show()
       }

    }

    private fun regresarWallpaper(){

        // Moves back only while pos is above 0. At 0 the toast is shown and pos stays the same.
        if(pos > 0){
            pos--
            if(list_selected[pos].path==null){
                banner_options.visibility = View.VISIBLE
                wallp_view.visibility = View.GONE
                actions_buttons.visibility = View.GONE
            }else{

                if(banner_options.visibility==View.VISIBLE){
                    banner_options.visibility = View.GONE
                    wallp_view.visibility = View.VISIBLE
                    actions_buttons.visibility = View.VISIBLE
                }

                url_img = list_selected[pos].path!!
                id_img = list_selected[pos].id!!
                changed_background().execute()

                val animation = AnimationUtils.loadAnimation(this, R.anim.prev_img)
                animation.interpolator = LinearInterpolator()
                animation.duration = 200
                card_imagen_principal.setAnimation(animation)
                card_imagen_principal.animation.setAnimationListener(object: Animation.AnimationListener {
                    override fun onAnimationEnd(animation: Animation?) {
                        Glide.with(this@wallpaper_options).load(url_img).into(wallp_view)
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
                txt_likes.text = list_selected[pos].likes
                functionsFavorite(2)
            }
        }else{
            Toast.makeText(this, this.getString(R.string.llegamos_final), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stopping the shared queue before replacing it means requests still waiting in the old queue
     * are not sent. The reply is read as a JSON array, and each object overwrites the label, so
     * the last object's likes is what stays shown. A reply that fails to parse leaves the label as
     * it was.
     */
    private fun getDataImg(){
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(this)
        val postRequest = object : StringRequest(Request.Method.POST, Utils().host+"read_data_lite.php",
            Response.Listener { response ->
                try {
                    val jsonobj = JSONArray(response)
                    for (i in 0 until jsonobj.length()) {
                        val data = jsonobj.optJSONObject(i)
                        txt_likes.text = data.getString("likes")
                    }
                }  catch (e: Exception) {

                }
            },
            Response.ErrorListener { })
        {
            // Volley calls getParams when it sends the request, so category and id_img are read
            // then, not when the request was built.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("t", category)
                params.put("id", id_img.toString())
                return params
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(0,1,1F)
        Utils.queue.add(postRequest)

    }

    /**
     * Loads an interstitial, a full-width banner 90 dp tall in ads_wallpapers, and a medium
     * rectangle in banner_options. The medium rectangle stays hidden until a swipe reaches an
     * entry with no path.
     */
    private fun loadAds(){
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = Utils().intersticial_ads
        interstitialAd.loadAd(AdRequest.Builder().addTestDevice(Utils().test_ads).build())

        val mAdView = AdView(this)
        with(mAdView) {

            adSize = AdSize(AdSize.FULL_WIDTH, 90)
            adUnitId = Utils().banner_ads

        }
        ads_wallpapers.addView(mAdView)
        mAdView.loadAd(AdRequest.Builder().addTestDevice(Utils().test_ads).build())

        val mAdView_options = AdView(this)
        with(mAdView_options) {

            adSize = AdSize.MEDIUM_RECTANGLE
            adUnitId = Utils().banner_ads

        }
        banner_options.addView(mAdView_options)
        mAdView_options.loadAd(AdRequest.Builder().addTestDevice(Utils().test_ads).build())
        banner_options.visibility = View.GONE

    }

    /**
     * Attaches a new PhotoViewAttacher on every call. A true flag calls update on it and a false
     * flag calls cleanup.
     */
    fun permitirZoomIMG(imagen: ImageView, activate: Boolean){
        val photoView = PhotoViewAttacher(imagen)
        if(activate){
            photoView.update()
        }else{
            photoView.cleanup()
        }

    }

    /**
     * In full screen, Back only leaves full-screen mode; otherwise it closes the activity as
     * usual.
     */
    override fun onBackPressed() {
        if(allScreen==true){
            allScreenFun()
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Checks only the read permission. If it is missing, an explanation dialog appears first, and
     * its button requests both read and write under request code 1.
     */
    fun solicitarPermisos(){
        if(ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            val dialog = Utils().crearDialog(this, R.layout.alert_permisos, false)
            dialog.show()
            val bt_entendido = dialog.findViewById<TextView>(R.id.bt_entendido_permisos)
            bt_entendido.setOnClickListener {
                dialog.dismiss()
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), solicitarpermiso)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if(requestCode==solicitarpermiso){
            // Index 0 is the read permission, the first one requested. Refusing it shows a message
            // and leaves the screen through onBackPressed.
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Toast.makeText(applicationContext, this.getString(R.string.permisosActualizados), Toast.LENGTH_LONG).show()
            }else{
                Toast.makeText(applicationContext, this.getString(R.string.seRequierePermisos), Toast.LENGTH_LONG).show()
                onBackPressed()
            }

        }
    }

    /**
     * Entering full screen removes the card's margins and rounded corners, slides the action bar
     * away and turns on pinch zoom. Leaving full screen puts back margins of 25 px and a corner
     * radius of 20, shows the actions again and turns zoom off.
     */
    fun allScreenFun(){
        if(allScreen==false){
            allScreen = true

            val animation = AnimationUtils.loadAnimation(this, R.anim.zoom_img)
            animation.start()
            animation.interpolator = AccelerateInterpolator()
            animation.duration = 200


            card_imagen_principal.setAnimation(animation)

            val params = card_imagen_principal.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0,0,0,0)
            card_imagen_principal.layoutParams = params
            card_imagen_principal.radius = 0f

            l_acciones.setAnimation(AnimationUtils.loadAnimation(this, R.anim.design_bottom_sheet_slide_out))
            l_acciones.visibility = View.GONE

            // Zooming is turned on only after the card has filled the screen.
            permitirZoomIMG(wallp_view, true)

        }else if(allScreen==true){
            allScreen = false

            val animation = AnimationUtils.loadAnimation(this, R.anim.zoom_img_reverse)
            animation.start()
            animation.interpolator = AccelerateInterpolator()
            animation.duration = 180

            wallp_view_full_screen.setAnimation(animation)

            val params = card_imagen_principal.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(25,25,25,25)
            card_imagen_principal.layoutParams = params
            card_imagen_principal.radius = 20f

            l_acciones.visibility = View.VISIBLE
            l_acciones.setAnimation(AnimationUtils.loadAnimation(this, R.anim.design_bottom_sheet_slide_in))

            // Zoom is turned off once the card is back in its framed layout.
            permitirZoomIMG(wallp_view, false)


        }
    }

    /**
     * Shows the given message in the progress dialog that the two background tasks close when they
     * finish.
     */
    fun crearDialogoDescarga(mensaje: String){
        // progressDialog is replaced on each call, so the onPostExecute handlers dismiss the most
        // recent one.
        progressDialog = Utils().crearDialog(this, R.layout.alert_download, false)
        val text_dialog_down = progressDialog.findViewById<TextView>(R.id.text_dialog_down)
        text_dialog_down.setText(mensaje)
        progressDialog.show()
    }

    /**
     * Downloads url_img and decodes it into bit. On failure, bit keeps the previous image.
     * execute() runs these tasks one at a time, so quick swipes still finish in order.
     */
    inner class changed_background : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                val url = URL(url_img)
                bit = BitmapFactory.decodeStream(url.openConnection().getInputStream())
            }catch (e: Exception){}
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            // No image has been fetched yet, so there is nothing to take colours from.
            if (!this@wallpaper_options::bit.isInitialized) return
            val paletteBuilder = Palette.from(bit)
            // Palette builds the swatches asynchronously and passes them to onGenerated.
            paletteBuilder.generate(object : Palette.PaletteAsyncListener {
                override fun onGenerated(palette: Palette?) {
                    try {
                        // A missing light vibrant swatch throws through the non-null assertion,
                        // and the catch then tries the dark vibrant swatch.
                        palet_s = palette!!.lightVibrantSwatch!!
                        coordinator.setBackgroundColor(palet_s.rgb)
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                            window.statusBarColor = palet_s.rgb
                            window.navigationBarColor= palet_s.rgb
                        }

                    }catch (e: Exception){
                        try {
                            palet_s = palette!!.darkVibrantSwatch!!
                            coordinator.setBackgroundColor(palet_s.rgb)
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                                window.statusBarColor = palet_s.rgb
                                window.navigationBarColor= palet_s.rgb
                            }

                        }catch (e: Exception){
                            Log.i("prueba", "error wallpaperoptions changed 1-> "+e)
                            coordinator.setBackgroundColor(Color.WHITE)
                        }

                        Log.i("prueba", "error wallpaperoptions changed 1-> "+e)
                    }
                }
            })
        }

    }

    /**
     * Replaces the shared queue the same way getDataImg does, then posts the image id and a
     * category. The retry policy takes its timeout from Utils and allows one retry.
     */
    private fun updateLike(){
            Utils.queue.stop()
            Utils.queue = Volley.newRequestQueue(this);
            val postRequest = object : StringRequest(Request.Method.POST, Utils().host+"update_lite.php",
                Response.Listener<String> { response ->
                    val id = txt_likes.text.toString()
                    // On success the shown count is parsed as an integer and raised by one, e.g.
                    // "12" becomes "13"; a label left empty stays so. The server reply is not read.
                    id.toIntOrNull()?.let { txt_likes.text = (it+1).toString() }
                },
                Response.ErrorListener {  }
            ){
                override fun getParams(): MutableMap<String, String>? {
                    val params = HashMap<String, String>()
                    params["id"] = id_img.toString()
                    // A wallpaper opened from the favourites sends its own category.
                    params["t"] = if(favoriteActivity) category else Home.categoria_selected
                    return params
                }
            }
            postRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,1,1f)
            Utils.queue.add(postRequest)
    }

    private fun addImageGallery(file: File){
        // MediaStore refuses a file path or a wildcard type from the app: the media scanner
        // registers the saved JPEG instead.
        MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)

    }

    /**
     * On Android N and later, a dialog offers the lock screen, the home screen or both. Each
     * option sets one flag, shows the progress dialog and starts ChangedWallpaper. Earlier
     * versions skip the choice and set the home screen directly.
     */
    fun colocarWallpaper(){

        colocarWallpaper = true

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            dialog = Utils().crearDialog(this, R.layout.alertdialog_seleccionar_colocar_wall, true)
            dialog.show()

            val adView = AdView(this).apply {
                adUnitId = Utils().banner_ads

            }

            val ads_colocar_wall = dialog.findViewById<RelativeLayout>(R.id.ads_colocar_wallp)
            ads_colocar_wall.addView(adView)
            // The ad size is set after the view is attached but before loadAd, which needs a size
            // before it can load.
            adView.adSize = AdSize(250,250)
            adView.loadAd(AdRequest.Builder().addTestDevice(Utils().test_ads).build())

            val pantalla_lock = dialog.findViewById<LinearLayout>(R.id.screen_lock)
            pantalla_lock.setOnClickListener {
                dialog.dismiss()
                colocarLockScreen = true
                val mensaje = getString(R.string.colocar_imagen)
                crearDialogoDescarga(mensaje)
                ChangedWallpaper().execute()
            }

            val pantalla_normal = dialog.findViewById<LinearLayout>(R.id.screen_normal)
            pantalla_normal.setOnClickListener {
                dialog.dismiss()
                colocarHomeScreen = true
                val mensaje = getString(R.string.colocar_imagen)
                crearDialogoDescarga(mensaje)
                ChangedWallpaper().execute()
            }

            val pantalla_all = dialog.findViewById<LinearLayout>(R.id.screen_all)
            pantalla_all.setOnClickListener {
                dialog.dismiss()
                colocarAllScreen = true
                val mensaje = getString(R.string.colocar_imagen)
                crearDialogoDescarga(mensaje)
                ChangedWallpaper().execute()
            }
        }else{
            colocarHomeScreen = true
            val mensaje = getString(R.string.colocar_imagen)
            crearDialogoDescarga(mensaje)
            ChangedWallpaper().execute()
        }
    }

    /**
     * Applies bit as wallpaper on a worker thread according to the flags, then reports the result
     * and clears the flags on the main thread.
     */
    private inner class ChangedWallpaper : AsyncTask<Void, Void, Void>() {
        /**
         * Starts true and becomes false only if a setBitmap call throws, including when bit has
         * not been loaded yet.
         */
        private var colocado = true

        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                if (colocarWallpaper) {
                    var wallpaperManager = WallpaperManager.getInstance(applicationContext)
                    try {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                            if (colocarHomeScreen) {
                                wallpaperManager.setBitmap(bit,
                                    null,
                                    true,
                                    WallpaperManager.FLAG_SYSTEM
                                )
                            }
                            if (colocarLockScreen) {
                                wallpaperManager.setBitmap(bit,
                                    null,
                                    true,
                                    WallpaperManager.FLAG_LOCK
                                )
                            }
                            // For both screens, the default call runs first, then a second call
                            // sets the lock screen explicitly.
                            if(colocarAllScreen){
                                wallpaperManager.setBitmap(bit)
                                wallpaperManager.setBitmap(bit,
                                    null,
                                    true,
                                    WallpaperManager.FLAG_LOCK)
                            }
                        }else{
                            // Before Android N, only the single-argument setBitmap is used, so the
                            // target flags are ignored.
                            wallpaperManager.setBitmap(bit)
                        }
                    } catch (e: Exception) {
                        colocado = false
                        Log.e("prueba", "colocar wall error: $e")
                    }
                }

            }catch (e: Exception){}
            return null
        }

        /**
         * Closes the progress dialog and shows success or failure. The flags are cleared so the
         * next choice starts fresh.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if(colocarWallpaper){
                progressDialog.dismiss()
                Toast.makeText(
                    applicationContext,
                    getString(if (colocado) R.string.wallpaper_colocado else R.string.error_colocar),
                    Toast.LENGTH_LONG
                ).show()
                colocarWallpaper = false
                colocarHomeScreen = false
                colocarLockScreen = false
                colocarAllScreen = false

                // A like is sent only when the wallpaper was actually set.
                if (colocado) updateLike()

                if(interstitialAd.isLoaded){interstitialAd.show()
                }else{interstitialAd.loadAd(AdRequest.Builder().build())}
            }
        }
    }

    /**
     * Saves bit as a JPEG at quality 100 in FileGuardado and then registers it with the media
     * scanner.
     */
    private inner class DownloadIMG : AsyncTask<Void, Void, Void>() {
        private var guardado = false

        override fun doInBackground(vararg p0: Void?): Void? {
            // The first download creates the folder, parents included, and saves in the same run.
            FileGuardado.mkdirs()
            if (FileGuardado.exists()) {
                // The name is the selected category, an underscore and the id. For example,
                // category "nature" and id 42 give "nature_42.jpg".
                val nombre = Home.categoria_selected + "_" + "$id_img" + ".jpg"
                file = File(FileGuardado, nombre)
                // A file that already exists is not rewritten, and the download still counts as
                // saved.
                if (!file.exists()) {
                    var fos: FileOutputStream? = null
                    try {
                        fos = FileOutputStream(file)
                        bit.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                        fos.close()
                    } catch (e: Exception) {
                        // A partly written file would stand for the download, so it goes.
                        fos?.close()
                        file.delete()
                    }
                }
                // Saved means the file is present after the attempt, whether it was just written
                // or already there.
                guardado = file.exists()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            progressDialog.dismiss()
            if (!guardado) {
                Toast.makeText(applicationContext, getString(R.string.error_descarga), Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(
                applicationContext,
                getString(R.string.wallpaper_listo),
                Toast.LENGTH_LONG
            ).show()
            // The path is rebuilt from the same parts as the name in doInBackground.
            addImageGallery(File(FileGuardado.path + "/" + Home.categoria_selected + "_" + "$id_img" + ".jpg"))
            descargarWallpaper = false
            updateLike()
        }
    }

    /**
     * Loads the favourites JSON file into wp_favoritos.list_favorites, then either toggles the
     * current image and rewrites the file (mode 1) or only sets the heart icon (mode 2). Any other
     * mode loads the list but changes nothing.
     */
    fun functionsFavorite(funcion: Int){
        // The list is cleared only when it holds more than one entry. Re-adding entries from the
        // file is kept free of duplicates by the contains check below.
        if(wp_favoritos.list_favorites.size>1){
            wp_favoritos.list_favorites.clear()
        }

        if(wp_favoritos().file.exists()){
            try {
                //insert position to array
                val jsonObject: JSONObject = JSONObject(wp_favoritos().file.bufferedReader().use { it.readLine() })
                val favorites = jsonObject.optJSONArray("favorite")
                for (x in 0 until favorites.length()){
                    val id = favorites.getJSONObject(x).getString("id").toInt()
                    val img = favorites.getJSONObject(x).getString("url_img")
                    val category = favorites.getJSONObject(x).getString("category")
                    val fav_ = Utils.item_wallp_fav(id,img,category)
                    if(!wp_favoritos.list_favorites.contains(fav_)){
                        wp_favoritos.list_favorites.add(fav_)
                    }
                }
            }catch (e: Exception){}

            // The current image is matched using Home.categoria_selected, not the category extra.
            val fav = Utils.item_wallp_fav(id_img,url_img,Home.categoria_selected)
            val esFavorito = wp_favoritos.list_favorites.contains(fav)

            when (funcion){

                //function 1 is write
                1 ->{
                    // Removing an entry sends nothing to the server; adding one also sends a like.
                    if(esFavorito){
                        wp_favoritos.list_favorites.remove(fav)
                        img_heart.setImageResource(R.drawable.heart)
                        Toast.makeText(this, getString(R.string.remove_fav), Toast.LENGTH_LONG).show()
                    }else{
                        wp_favoritos.list_favorites.add(fav)
                        img_heart.setImageResource(R.drawable.heart2)
                        Toast.makeText(this, getString(R.string.add_fav), Toast.LENGTH_LONG).show()
                        updateLike()
                    }

                    // The whole file is rebuilt from the list as {"favorite":[{id, url_img,
                    // category}, ...]}. An entry that fails to serialise is skipped.
                    val jsonArray = JSONArray()
                    for (x in 0 until  wp_favoritos.list_favorites.size){
                        try {
                            val jsonobj = JSONObject()
                            jsonobj.put("id", wp_favoritos.list_favorites.get(x).id)
                            jsonobj.put("url_img", wp_favoritos.list_favorites.get(x).path)
                            jsonobj.put("category", wp_favoritos.list_favorites.get(x).category)
                            jsonArray.put(jsonobj)
                        }catch (e:Exception){}
                    }

                    wp_favoritos().file.setWritable(true)
                    wp_favoritos().file.writeText(JSONObject().put("favorite", jsonArray).toString())

                }

                //function 2 is read
                2 ->{
                    if(!esFavorito){
                        img_heart.setImageResource(R.drawable.heart)
                    }else{
                        img_heart.setImageResource(R.drawable.heart2)
                    }
                }
            }

        }else{
            // With no file yet, the folder and an empty file are created. Mode 1 then writes a
            // one-entry list for the current image and sends a like; mode 2 shows the empty heart.
            if(!File(wp_favoritos().file_folder).exists()){
                val file_folder = File(wp_favoritos().file_folder)
                file_folder.mkdirs()
            }
            wp_favoritos().file.createNewFile()
            wp_favoritos().file.setReadable(true)
            wp_favoritos().file.setWritable(true)
            if(funcion==1){
                val array = JSONArray()
                val jsonobj = JSONObject()
                jsonobj.put("id", id_img)
                jsonobj.put("url_img", url_img)
                jsonobj.put("category", Home.categoria_selected)
                array.put(jsonobj)
                img_heart.setImageResource(R.drawable.heart2)
                wp_favoritos().file.writeText(JSONObject().put("favorite", array).toString())
                updateLike()
            }else if(funcion==2){
                img_heart.setImageResource(R.drawable.heart)
            }

        }

    }
}
