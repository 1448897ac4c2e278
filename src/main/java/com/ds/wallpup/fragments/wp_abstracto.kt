/*
 * Shows the abstract wallpaper category: it points the shared Utils state at this fragment's grid
 * and progress bar, fills the grid and loads more pages as the user scrolls. On the first section
 * after launch it renders data Utils already holds; on later visits it asks start_section.php for
 * the top, all and total lists of this category. Paging state (page, order) lives here, while the
 * list, loading flag, request queue and views are static in Utils, so these fields must be set
 * before any Utils load call.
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

import java.util.HashMap

import org.json.JSONObject

class wp_abstracto : Fragment() {

    /**
     * Zero-based page index sent to loadWallpapers; reset to 0 whenever the sort order changes.
     */
    var page = 0
    var order = "DESC"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // This value is what startSection sends as the "t" parameter, so it must be set before
        // that request is built.
        Home.categoria_selected = "abs"
        v.findViewById<TextView>(R.id.fragment_seleccionado).text =
            activity!!.getString(R.string.abstracto)

        // Set before parserTop or startSection runs, because those Utils calls draw into whatever
        // views these statics hold.
        Utils.mRecyclerView_all = v.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = v.findViewById(R.id.progressBar_wall)

        // On the first section after launch Utils already holds the data, so no request is made
        // and the flag is cleared; every later visit fetches fresh data.
        if (Home.start_app) {
            Utils().parserTop(activity!!)
            Home.start_app = false
        } else {
            startSection()
        }

        // Shows the total Utils holds now; on later visits startSection replaces it when its
        // answer arrives.
        v.findViewById<TextView>(R.id.total_wallpapers).text =
            activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"

        v.findViewById<ImageView>(R.id.btn_order).setOnClickListener {

            val alert = Utils().crearDialog(activity!!, R.layout.alert_order, true)
            alert.show()

            alert.findViewById<TextView>(R.id.btn_cancel_order)
                .setOnClickListener {
                    alert.dismiss()
                }

            alert.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener {
                alert.dismiss()
                // Restarting from page 0 with the list cleared first means no rows of the old
                // order stay on screen; setting loading blocks the scroll listener from requesting
                // a page meanwhile.
                page = 0
                order = "DESC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
            }

            alert.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener {
                alert.dismiss()
                page = 0
                order = "ASC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
            }

        }


        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                val layoutManager = recyclerView.layoutManager as GridLayoutManager

                val visibleItem = layoutManager.findLastVisibleItemPosition()

                // Load the next page when close to the end of the list
                if (visibleItem >= recyclerView.adapter!!.itemCount - 10 && !Utils.loading) {
                    page++
                    Utils.progressBar.visibility = View.VISIBLE
                    Utils.loading = true
                    Utils().loadWallpapers(activity!!, page.toString(), order)
                }
            }

        })

        return v
    }


    fun startSection() {

        Utils.progressBar.visibility = View.VISIBLE

        // Stopping the shared queue drops requests still pending from a section the user has left,
        // and a new queue is then created for this one.
        Utils.queue.stop()

        Utils.queue = Volley.newRequestQueue(activity!!)

        val stringRequest =
            object : StringRequest(Request.Method.POST, Utils().host + "start_section.php",
                Response.Listener<String> { response ->
                    // The user may have left this section before the answer came.
                    if (view == null) return@Listener

                    // The answer is expected to hold "top", "all" and "total" arrays; total is the
                    // "total" field of the first object in the "total" array.
                    val json = JSONObject(response)

                    val jsonTop = json.getJSONArray("top")
                    val jsonAll = json.getJSONArray("all")
                    val total = json.getJSONArray("total")

                    Utils.top_wallpapers = jsonTop.toString()
                    Utils.all_wallpapers = jsonAll.toString()
                    Utils.total_wallpapers = total.optJSONObject(0)["total"].toString()

                    Utils().parserTop(activity!!)

                    view!!.findViewById<TextView>(R.id.total_wallpapers).text =
                        activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"


                },
                Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }) {
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()

                    params["t"] = Home.categoria_selected

                    return params
                }
            }
        // Times out after Utils' limit, retries once, with a backoff multiplier of 1 so the retry
        // keeps the same timeout.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(Utils().limit_time_volley, 1, 1f)

        Utils.queue.add(stringRequest)

    }

}
