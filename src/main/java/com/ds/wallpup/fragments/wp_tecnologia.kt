/*
 * Shows the technology wallpaper section. It inflates the shared wallpaper layout, marks "tech" as
 * the selected category in Home, and points the static Utils recycler view and progress bar at
 * this view. startSection swaps in a new Volley queue and posts the category to start_section.php;
 * the answer fills the top, all and total values in Utils before Utils parses the top list. The
 * order dialog and the scroll listener both call Utils.loadWallpapers with this fragment's page
 * and order. They use Utils.loading as a shared flag that keeps a further page request from
 * starting while one is pending.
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

import java.util.HashMap

import org.json.JSONObject

class wp_tecnologia : Fragment() {

    /**
     * Zero-based page index, sent as a string: it goes back to 0 when the order changes and goes
     * up by one for each scroll-triggered load.
     */
    var page = 0
    /**
     * Sort order passed to loadWallpapers; it starts as "DESC" and the dialog sets it to "DESC" or
     * "ASC".
     */
    var order = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_wallpapers, container, false)
        // Must be set before startSection runs, because getParams reads this value as the "t"
        // parameter.
        Home.categoria_selected = "tech"
        view.findViewById<TextView>(R.id.fragment_seleccionado).text = activity!!.getString(R.string.tecnologia)

        // These shared Utils fields must be assigned before startSection, which makes
        // Utils.progressBar visible at once.
        Utils.mRecyclerView_all = view.findViewById<RecyclerView>(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById<ProgressBar>(R.id.progressBar_wall)

        startSection()

        // The request is asynchronous, so this shows whatever total Utils held before; the
        // response listener writes the text again once the answer arrives.
        view.findViewById<TextView>(R.id.total_wallpapers).text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"

        view.findViewById<ImageView>(R.id.btn_order).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                val u = Utils()
                val dialog = u.crearDialog(activity!!, R.layout.alert_order, true)
                dialog.show()

                dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Going back to page 0 and clearing the shared list makes the new order
                        // start from its first page, and setting loading first stops the scroll
                        // listener from asking for another page while this reload is pending.
                        page = 0
                        order = "DESC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        val u = Utils()
                        u.loadWallpapers(activity!!, page.toString(), order)
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Same reset as the descending choice, but with "ASC".
                        page = 0
                        order = "ASC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        val u = Utils()
                        u.loadWallpapers(activity!!, page.toString(), order)
                        dialog.dismiss()
                    }
                })

            }
        })

        // Loads the next page when the list is scrolled near its end
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast throws a ClassCastException if the recycler uses any layout manager
                // other than GridLayoutManager.
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // Example: with 40 items, a load starts once position 30 or later is visible and
                // no load is pending, so repeated scroll events don't ask for the same page twice.
                if (lastVisibleItemPosition >= recyclerView.adapter!!.itemCount - 10 && !Utils.loading) {
                    page++
                    Utils.progressBar.visibility = View.VISIBLE
                    Utils.loading = true
                    val u = Utils()
                    u.loadWallpapers(activity!!, page.toString(), order)
                }
            }
        })

        return view
    }

    fun startSection(){
        Utils.progressBar.visibility = View.VISIBLE
        // The old queue is stopped and replaced, so requests are no longer dispatched from a queue
        // that another section may have filled.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val stringRequest = object : StringRequest(
            Request.Method.POST,
            Utils().host + "start_section.php",
            Response.Listener { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener
                // The body must be a JSON object holding "top", "all" and "total" arrays; a
                // missing key throws a JSONException, and nothing here catches it.
                val json = JSONObject(response)
                val top = json.getJSONArray("top")
                val all = json.getJSONArray("all")
                val total = json.getJSONArray("total")

                Utils.top_wallpapers = top.toString()
                Utils.all_wallpapers = all.toString()
                // The count is the "total" field of the first object in the "total" array, kept as
                // a string.
                Utils.total_wallpapers = total.optJSONObject(0).get("total").toString()
                val u = Utils()
                u.parserTop(activity!!)
                view!!.findViewById<TextView>(R.id.total_wallpapers).text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"
            },
            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) })
        {
            override fun getParams(): MutableMap<String, String> {

                val parameters = HashMap<String, String>()
                parameters["t"] = Home.categoria_selected
                return parameters
            }
        }

        // Uses the Utils timeout with one retry and a backoff multiplier of 1, so the retry waits
        // just as long.
        stringRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,1,1f)
        Utils.queue.add(stringRequest)
    }

}
