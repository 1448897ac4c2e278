package com.ds.wallpup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import kotlinx.android.synthetic.main.cv_wall_all.view.*

import org.json.JSONArray

/**
 * Settings and helpers shared by every screen, and the state of the category on show: its top
 * strip, its grid and the wallpapers loaded so far.
 */
class Utils {

    /**
     * Base URL of the backend; the "wallpup.host" system property points it at another server.
     */
    val host: String = System.getProperty("wallpup.host", "https://wallpapers.example/app/")
    val limit_time_volley = 10000
    val banner_ads = "ca-app-pub-0000000000000000/0000000001"
    val intersticial_ads = "ca-app-pub-0000000000000000/0000000002"
    val test_ads = "TEST-DEVICE-0000"

    /**
     * A dialog showing the layout, not yet shown.
     */
    fun crearDialog(context: Context, layout: Int, cancelable: Boolean): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.setCancelable(cancelable)
        return dialog
    }

    /**
     * Shows top_wallpapers in the top strip and all_wallpapers, the first page, in the grid.
     */
    fun parserTop(activity: Activity) {
        mRecyclerView_top.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        mRecyclerView_top.adapter = adapter_wallpapers(parserWallpapers(top_wallpapers, false), activity, true)

        list_selected.clear()
        list_selected.addAll(parserWallpapers(all_wallpapers, true))
        mRecyclerView_all.layoutManager = GridLayoutManager(activity, activity.resources.getInteger(R.integer.width_grid))
        mRecyclerView_all.adapter = adapter_wallpapers(list_selected, activity, false)

        progressBar.visibility = View.GONE
        loading = false
    }

    /**
     * Appends a page of the selected category, in the order given (DESC or ASC), to the grid.
     */
    fun loadWallpapers(activity: Activity, page: String, order: String) {
        val request = object : StringRequest(Request.Method.POST, host + "load_wallpapers.php",
            Response.Listener<String> { response ->
                list_selected.addAll(parserWallpapers(response, true))
                mRecyclerView_all.adapter!!.notifyDataSetChanged()
                progressBar.visibility = View.GONE
                loading = false
            },
            Response.ErrorListener { errorConexion(activity) }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["t"] = Home.categoria_selected
                params["page"] = page
                params["order"] = order
                return params
            }
        }
        request.retryPolicy = DefaultRetryPolicy(limit_time_volley, 1, 1f)
        queue.add(request)
    }

    /**
     * Tells the user that the backend did not answer, and stops the progress bar.
     */
    fun errorConexion(activity: Activity) {
        progressBar.visibility = View.GONE
        Toast.makeText(activity, activity.getString(R.string.error_conexion), Toast.LENGTH_LONG).show()
    }

    private fun parserWallpapers(json: String, adSlots: Boolean): ArrayList<item_wallp> {
        val items = ArrayList<item_wallp>()
        val wallpapers = JSONArray(json)
        for (i in 0 until wallpapers.length()) {
            val wallpaper = wallpapers.getJSONObject(i)
            items.add(item_wallp(wallpaper.getInt("id"), wallpaper.getString("url"), wallpaper.getString("likes")))
            // The grid gets an ad slot, an item without id or path, after every 10 wallpapers
            if (adSlots && (i + 1) % 10 == 0) {
                items.add(item_wallp(null, null, null))
            }
        }
        return items
    }

    /**
     * Wallpapers of the top strip (top = true) or of the grid, where an item without a path is
     * a banner; a tap opens the wallpaper.
     */
    class adapter_wallpapers(val mItems: List<item_wallp>, val context: Context, val top: Boolean) :
        RecyclerView.Adapter<adapter_wallpapers.viewHolder>() {

        override fun getItemViewType(position: Int): Int {
            return if (mItems[position].path == null) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cv_wall_all, parent, false)
            if (top) {
                view.layoutParams.width = parent.measuredHeight * 2 / 3
                view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            if (viewType == 1) {
                val adView = AdView(context)
                adView.adUnitId = Utils().banner_ads
                (view as ViewGroup).addView(adView)
                adView.loadAd(AdRequest.Builder().addTestDevice(Utils().test_ads).build())
            }
            return viewHolder(view)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        override fun onBindViewHolder(holder: viewHolder, position: Int) {
            holder.bindItems(mItems[position], position)
        }

        inner class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindItems(item: item_wallp, position: Int) {
                if (item.path == null) return
                Glide.with(itemView.context).load(item.path).into(itemView.img_wallp)

                itemView.setOnClickListener {
                    context.startActivity(Intent(context, wallpaper_options::class.java)
                        .putExtra("url_img", item.path)
                        .putExtra("id", item.id!!)
                        .putExtra("likes", item.likes)
                        .putExtra("pos", position)
                        .putExtra("top", top)
                    )
                }
            }
        }
    }

    /**
     * A wallpaper of the top strip or the grid; an ad slot has neither id nor path.
     */
    class item_wallp(val id: Int?, val path: String?, val likes: String?)

    /**
     * A favourite wallpaper, equal to another with the same id, path and category.
     */
    data class item_wallp_fav(val id: Int, val path: String, val category: String)

    companion object {
        lateinit var queue: RequestQueue
        lateinit var mRecyclerView_top: RecyclerView
        lateinit var mRecyclerView_all: RecyclerView
        lateinit var progressBar: ProgressBar
        var loading = false
        val list_selected = ArrayList<item_wallp>()
        var top_wallpapers = "[]"
        var all_wallpapers = "[]"
        var total_wallpapers = "0"
    }
}
