/*
 * Shows the animals wallpaper category as a grid, fetching its data from the server and loading
 * more pages as the user scrolls. Its views, category, loading flag and request queue live in
 * static fields of Utils and Home, and those fields are what the shared Utils calls
 * (loadWallpapers, parserTop) are given to work with. The recycler view and progress bar must be
 * assigned before startSection runs, because startSection uses the progress bar at once. The order
 * dialog restarts paging at 0, and the scroll listener moves one page forward near the end of the
 * list.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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

class wp_animales : Fragment() {
    /**
     * Sort direction sent with every page request; only the dialog changes it, to "DESC" or "ASC".
     */
    var order: String = "DESC"
    /**
     * Zero-based page counter. It is reset to 0 when the order changes and incremented before each
     * scroll load, so the first scroll load asks for page 1.
     */
    var page = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vista = inflater.inflate(R.layout.fragment_wallpapers, container, false)
        // Must be set before startSection, because getParams sends this value as "t".
        Home.categoria_selected = "animals"

        val categoriaTextView = vista.findViewById<TextView>(R.id.fragment_seleccionado)
        categoriaTextView.text = activity!!.getString(R.string.animales)

        // These shared fields must point at this fragment's views before startSection runs, or the
        // progress bar shown would belong to an earlier layout.
        Utils.mRecyclerView_all = vista.findViewById<RecyclerView>(R.id.recycler_wallpapers)
        Utils.progressBar = vista.findViewById<ProgressBar>(R.id.progressBar_wall)

        startSection()

        val total = vista.findViewById<TextView>(R.id.total_wallpapers)
        // This shows whatever total is cached when the view is built; the response handler in
        // startSection writes it again with the fresh value.
        total.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"

        //Order
        val btnOrder = vista.findViewById<ImageView>(R.id.btn_order)
        btnOrder.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val dialog = Utils().crearDialog(activity!!, R.layout.alert_order, true)
                dialog.show()

                val cancelar = dialog.findViewById<TextView>(R.id.btn_cancel_order)
                cancelar.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        dialog.dismiss()
                    }
                })

                val desc = dialog.findViewById<LinearLayout>(R.id.order_desc)
                desc.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Inside the anonymous listener, this@wp_animales is needed to reach the
                        // fragment's own page and order fields.
                        this@wp_animales.page = 0
                        this@wp_animales.order = "DESC"

                        // Setting loading first stops the scroll listener from requesting a page
                        // while the list is being replaced.
                        Utils.loading = true
                        // Emptying the shared list and notifying the adapter clears the grid
                        // before page 0 arrives in the new order.
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        Utils().loadWallpapers(activity!!, page.toString(), order)

                        dialog.dismiss()
                    }
                })

                val asc = dialog.findViewById<LinearLayout>(R.id.order_asc)
                asc.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        this@wp_animales.page = 0
                        this@wp_animales.order = "ASC"

                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        Utils().loadWallpapers(activity!!, page.toString(), order)

                        dialog.dismiss()
                    }
                })
            }
        })

        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItem: Int = layoutManager.findLastVisibleItemPosition()

                // When it reaches the last 10 items
                if (lastVisibleItem >= recyclerView.adapter!!.itemCount - 10) {
                    // The flag keeps repeated onScrolled calls from requesting pages while a load
                    // is still in flight.
                    if (!Utils.loading) {
                        page++
                        Utils.progressBar.visibility = View.VISIBLE
                        Utils.loading = true

                        Utils().loadWallpapers(activity!!, page.toString(), order)
                    }
                }
            }
        })
        return vista
    }

    fun startSection() {
        Utils.progressBar.visibility = View.VISIBLE
        // Stopping the old queue keeps its pending requests from being dispatched; a fresh queue
        // then replaces it for this section.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Utils().host + "start_section.php", Response.Listener<String> { response ->
            // The user may have left this section before the answer came.
            if (view == null) return@Listener
            val json = JSONObject(response)

            val jsonArrayTop = json.getJSONArray("top")
            val jsonArrayAll = json.getJSONArray("all")
            val jsonArrayTotal = json.getJSONArray("total")

            Utils.top_wallpapers = jsonArrayTop.toString()
            Utils.all_wallpapers = jsonArrayAll.toString()
            // The total count is read from the "total" key of the first object in the "total"
            // array.
            Utils.total_wallpapers = jsonArrayTotal.optJSONObject(0).get("total").toString()

            Utils().parserTop(activity!!)

            // view was checked for null at the top of the listener, so view!! holds here.
            val total = view!!.findViewById<TextView>(R.id.total_wallpapers)
            total.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"
        }, Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params.put("t", Home.categoria_selected)
                return params
            }
        }

        // Each attempt uses Utils' time limit as its timeout, with Volley's default retry count
        // and backoff.
        stringRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        Utils.queue.add(stringRequest)
    }
}
