/*
 * Shows the wallpaper grid for the "navidad" category and keeps it filled from the server. It
 * works through shared static fields on Utils (the recycler, progress bar, request queue, loading
 * flag and selected list), so onCreateView must assign the recycler and progress bar before
 * calling startSection. startSection posts the category to start_section.php and stores the top,
 * all and total lists it gets back. Further pages come from Utils.loadWallpapers, called when the
 * user scrolls near the end or picks a new sort order in the dialog.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils
import org.json.JSONObject

class wp_navidad : Fragment() {
    /**
     * Page number passed to loadWallpapers; it goes back to 0 on a sort change and goes up by one
     * for each scroll-triggered load.
     */
    var page = 0
    /**
     * Sort direction sent with every page request, either "DESC" or "ASC".
     */
    var order = "DESC"
    override fun onCreateView(inf: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inf.inflate(R.layout.fragment_wallpapers, container, false)
        // Must be set before startSection, because getParams reads it when the request is built.
        Home.categoria_selected = "navidad"
        v.findViewById<TextView>(R.id.fragment_seleccionado).text = activity!!.getString(R.string.navidad)
        Utils.mRecyclerView_all = v.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = v.findViewById(R.id.progressBar_wall)
        startSection()
        // This shows the total left from an earlier load; the response listener rewrites this text
        // once the new total arrives.
        v.findViewById<TextView>(R.id.total_wallpapers).text = activity!!.getString(R.string.todos) +" ( "+Utils.total_wallpapers+" )"
        val btnOrder = v.findViewById<ImageView>(R.id.btn_order)
        btnOrder.setOnClickListener{
            val utils = Utils()
            val dialog = utils.crearDialog(activity!!,R.layout.alert_order,true)
            dialog.show()
            dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener {
                // The page goes back to 0 and the list is cleared and redrawn, so the new order
                // starts from an empty grid. Setting loading stops the scroll listener from
                // starting its own load while this one runs.
                page = 0
                order = "DESC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                val utils = Utils()
                utils.loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()
            }
            dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener {
                page = 0
                order = "ASC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                val utils = Utils()
                utils.loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()
            }
        }
        // Load the next page once the last visible item is within 10 of the end
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisibleItem = (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                // For example, with 30 items a last visible position of 20 or more meets the
                // threshold.
                if (lastVisibleItem >= recyclerView.adapter!!.itemCount - 10) {
                    // Scroll events keep firing while a request is pending, so this flag prevents
                    // duplicate page loads.
                    if (!Utils.loading) {
                        page++
                        Utils.progressBar.visibility =View.VISIBLE
                        Utils.loading = true
                        val utils = Utils()
                        utils.loadWallpapers(activity!!, page.toString(), order)
                    }
                }

            }
        })
        return v
    }
    fun startSection(){
        Utils.progressBar.visibility = View.VISIBLE
        // The shared queue is stopped and replaced by a new one, which this and later requests
        // use.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val resultRequest = object : StringRequest(Request.Method.POST,
                Utils().host+"start_section.php", Response.Listener { response ->
            // The user may have left this section before the answer came.
            if (view == null) return@Listener
            val json = JSONObject(response)
            val infoTOP = json.getJSONArray("top")
            val infoALL = json.getJSONArray("all")
            val infoTOTAL = json.getJSONArray("total")
            Utils.top_wallpapers = infoTOP.toString()
            Utils.all_wallpapers = infoALL.toString()
            // Takes the "total" field of the first object in the array, for example
            // [{"total":120}] gives "120".
            Utils.total_wallpapers = infoTOTAL.optJSONObject(0).get("total").toString()
            val utils = Utils()
            utils.parserTop(activity!!)
            view!!.findViewById<TextView>(R.id.total_wallpapers).text = activity!!.getString(R.string.todos) +" ( "+Utils.total_wallpapers+" )"
        }, Response.ErrorListener { error -> if (view != null) Utils().errorConexion(activity!!) }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["t"] = Home.categoria_selected
                return params
            }
        }
        // Keeps the timeout from Utils and allows one retry, with a backoff multiplier of 1.0 so
        // the retry uses the same timeout.
        resultRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,1,1.0f)
        Utils.queue.add(resultRequest)
    }
}
