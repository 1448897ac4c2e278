/*
 * Shows the wallpaper grid for the "landscape" category and keeps its paging and sort state.
 * onCreateView first stores the recycler view, progress bar and category in shared static fields
 * of Utils, then calls startSection. startSection posts the category to start_section.php, saves
 * the returned JSON arrays in Utils, calls parserTop and refreshes the total label. The sort
 * dialog and the scroll listener both call Utils().loadWallpapers with the page and order, and use
 * Utils.loading as a shared flag to avoid requesting a page twice.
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

class wp_paisajes : Fragment() {

    /**
     * Zero-based page index, sent as a string. It is reset to 0 when the order changes and
     * increased by one on each scroll-triggered load.
     */
    var page = 0
    /**
     * Sort direction, either "DESC" or "ASC". It is kept so that later pages use the same order as
     * the first.
     */
    var order = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val r: View = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // This must be set before startSection, because getParams reads it as field "t" when the
        // request is sent.
        Home.categoria_selected = "landscape"

        val c_selected = r.findViewById<TextView>(R.id.fragment_seleccionado)
        c_selected.text = activity!!.getString(R.string.paisajes)

        // These static fields must be assigned before startSection, which shows Utils.progressBar
        // straight away.
        Utils.mRecyclerView_all = r.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = r.findViewById(R.id.progressBar_wall)

        startSection()

        // This shows the total held in Utils right now. The response listener writes the label
        // again once start_section.php answers.
        r.findViewById<TextView>(R.id.total_wallpapers).text = "${activity!!.getString(R.string.todos)} ( ${Utils.total_wallpapers} )"

        val btn_order = r.findViewById<ImageView>(R.id.btn_order)
        btn_order.setOnClickListener {

            val dialog = Utils().crearDialog(activity!!, R.layout.alert_order, true)
            dialog.show()

            dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener {
                dialog.dismiss()
            }

            dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener {

                // The page goes back to 0 so the reload starts from the first page. Setting
                // loading to true stops the scroll listener from asking for more while the list is
                // cleared and the grid is emptied.
                page = 0
                order = "DESC"

                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                Utils().loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()

            }

            dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener {

                // This works the same as the descending option, with the order set to ascending.
                page = 0
                order = "ASC"

                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                Utils().loadWallpapers(activity!!, page.toString(), order)
                dialog.dismiss()

            }

        }

        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val manager = recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItemPosition = manager.findLastVisibleItemPosition()
                // Example: with 40 items and the last visible position at 30, 30 >= 40 - 10 starts
                // the next page.
                if (lastVisibleItemPosition >= recyclerView.adapter!!.itemCount - 10) {

                    // The flag is set to true here and is not cleared in this file, so scrolling
                    // does nothing until other code clears it.
                    if (!Utils.loading) {
                        page++
                        Utils.progressBar.visibility = View.VISIBLE
                        Utils.loading = true
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                    }
                }

            }

        })

        return r
    }

    fun startSection() {

        Utils.progressBar.visibility = View.VISIBLE
        // The current queue is stopped and replaced, so requests still waiting in it are no longer
        // dispatched.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val request = object : StringRequest(Request.Method.POST, Utils().host + "start_section.php",
            Response.Listener<String> { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener

                // A missing "top", "all" or "total" array throws a JSONException, and this
                // listener does not catch it.
                val json = JSONObject(response)
                val jsonTop = json.getJSONArray("top")
                val jsonAll = json.getJSONArray("all")
                val total = json.getJSONArray("total")

                Utils.top_wallpapers = jsonTop.toString()
                Utils.all_wallpapers = jsonAll.toString()
                // The total is read from the first object in the array. For example,
                // [{"total":120}] gives "120".
                Utils.total_wallpapers = total.optJSONObject(0).get("total").toString()
                Utils().parserTop(activity!!)

                view!!.findViewById<TextView>(R.id.total_wallpapers).text = "${activity!!.getString(R.string.todos)} ( ${Utils.total_wallpapers} )"

            },
            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }) {

            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("t", Home.categoria_selected)
                return params
            }
        }

        // The timeout comes from Utils. There is one retry, and with a backoff multiplier of 1.0
        // the retry uses the same timeout.
        request.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,1, 1.0f)
        Utils.queue.add(request)
    }

}
