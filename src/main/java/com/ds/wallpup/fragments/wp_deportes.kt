/*
 * Shows the sports wallpaper section. On creation it sets "sports" as the selected category and
 * binds the shared recycler view and progress bar in Utils' companion. It then posts to
 * start_section.php, and the response fills the shared top, all and total values before
 * Utils().parserTop is called. After that the fragment handles paging: the order dialog resets to
 * page 0 and reloads, and scrolling near the end requests the next page. The shared loading flag
 * is set before each load, and scrolling starts no new load while it is true.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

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
import com.ds.wallpup.Utils.Companion.all_wallpapers
import com.ds.wallpup.Utils.Companion.list_selected
import com.ds.wallpup.Utils.Companion.loading
import com.ds.wallpup.Utils.Companion.mRecyclerView_all
import com.ds.wallpup.Utils.Companion.progressBar
import com.ds.wallpup.Utils.Companion.queue
import com.ds.wallpup.Utils.Companion.top_wallpapers
import com.ds.wallpup.Utils.Companion.total_wallpapers

import kotlinx.android.synthetic.main.alert_order.*
import kotlinx.android.synthetic.main.fragment_wallpapers.view.*

import org.json.JSONObject

class wp_deportes : Fragment() {

    /**
     * Zero-based page index, sent as a string to loadWallpapers; reset to 0 whenever the order
     * changes.
     */
    var page = 0

    /**
     * Sort direction, either "DESC" or "ASC", kept so scroll-triggered loads use the order last
     * chosen in the dialog.
     */
    var order = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // Must be set before startSection, because getParams sends this value as the "t"
        // parameter.
        Home.categoria_selected = "sports"
        view.fragment_seleccionado.text = activity!!.getString(R.string.deportes)

        // These assign shared companion fields that startSection and the scroll listener use, so
        // they must be set before startSection runs.
        mRecyclerView_all = view.findViewById(R.id.recycler_wallpapers)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar_wall)

        startSection()

        // Shows whatever total_wallpapers holds right now; the response listener rewrites this
        // text once the section data arrives.
        view.total_wallpapers.text = "${activity!!.getString(R.string.todos)} ( $total_wallpapers )"

        view.btn_order.setOnClickListener {

            val dialog = Utils().crearDialog(activity!!, R.layout.alert_order, true)
            dialog.show()
            dialog.btn_cancel_order.setOnClickListener { dialog.dismiss() }

            dialog.order_desc.setOnClickListener {
                // Both choices restart from page 0 and clear the list before loading, so the new
                // order's first page replaces the old items instead of being appended.
                page = 0
                order = "DESC"
                loading = true
                list_selected.clear()
                mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()
            }
            dialog.order_asc.setOnClickListener {
                page = 0
                order = "ASC"
                loading = true
                list_selected.clear()
                mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()
            }
        }

        mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast requires the recycler's layout manager to be a GridLayoutManager.
                val lastVisibleItem = (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                // Load the next page when within 10 items of the end
                if (lastVisibleItem >= recyclerView.adapter!!.itemCount - 10 && !loading) {
                    // With 60 items, reaching position 50 meets 50 >= 60 - 10, so page goes from 0
                    // to 1 and "1" is requested.
                    page++
                    progressBar.visibility = View.VISIBLE
                    loading = true
                    Utils().loadWallpapers(activity!!, page.toString(), order)
                }
            }
        })

        return view
    }

    fun startSection() {

        progressBar.visibility = View.VISIBLE

        // Stops the previous shared queue so it dispatches no more of its pending requests, then
        // replaces it with a fresh one for this section.
        queue.stop()
        queue = Volley.newRequestQueue(activity!!)

        val stringRequest = object : StringRequest(Request.Method.POST, Utils().host + "start_section.php", Response.Listener { response ->
            // The user may have left this section before the answer came.
            if (view == null) return@Listener

            // The response must be a JSON object with "top", "all" and "total" arrays; otherwise
            // getJSONArray throws inside the listener.
            val json = JSONObject(response)
            val top = json.getJSONArray("top")
            val all = json.getJSONArray("all")
            val total = json.getJSONArray("total")

            top_wallpapers = top.toString()
            all_wallpapers = all.toString()
            // The total is read from the "total" field of the first element of the "total" array.
            total_wallpapers = total.optJSONObject(0).get("total").toString()

            Utils().parserTop(activity!!)

            view!!.total_wallpapers.text = "${activity!!.getString(R.string.todos)} ( $total_wallpapers )"

        }, Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["t"] = Home.categoria_selected
                return params
            }
        }
        // The timeout comes from limit_time_volley, with one retry and a backoff multiplier of 1,
        // so the retry uses the same timeout.
        stringRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley, 1, 1f)
        queue.add(stringRequest)

    }

}
