/*
 * Shows the minimal wallpaper category in a grid that runs on static state held in Utils. It marks
 * the category in Home and points Utils at this layout's recycler view and progress bar. Then
 * startSection posts the category to start_section.php and stores the returned top, all and total
 * lists in Utils. Later pages and re-sorts go through Utils.loadWallpapers with this fragment's
 * page and order, and Utils.loading keeps requests from overlapping.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.alert_order.*
import kotlinx.android.synthetic.main.fragment_wallpapers.view.*
import org.json.JSONObject

class wp_minimalista : Fragment() {

    /**
     * Page index sent to loadWallpapers as a string; it goes up by one per scroll load and back to
     * 0 when the order changes.
     */
    var page = 0
    /**
     * Sort direction passed to loadWallpapers, either "DESC" or "ASC".
     */
    var order: String = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_wallpapers, container, false)
        // Must be set before startSection(), because getParams() sends it as "t".
        Home.categoria_selected = "minimal"
        view.fragment_seleccionado.text = activity!!.getString(R.string.minimalista) //solo para mostrar en la posicion del fragment layout
        // Both startSection and the scroll listener below use these shared views, so they must be
        // set first.
        Utils.mRecyclerView_all = view.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById(R.id.progressBar_wall)
        startSection()
        // This shows whatever total Utils already holds, which may be from an earlier section,
        // until the response handler rewrites it.
        view.total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"


        view.btn_order.setOnClickListener {
            //mostrar alerta creada para order
            val dialog = Utils().crearDialog(activity!!,R.layout.alert_order,true)
            dialog.show()
            dialog.btn_cancel_order.setOnClickListener {
                dialog.dismiss()
            }
            dialog.order_desc.setOnClickListener {
                // Going back to page 0 and clearing the shared list before notifying empties the
                // grid, so the newly ordered results don't pile onto the old ones. Setting loading
                // keeps the scroll listener from fetching a page meanwhile.
                this.page = 0
                this.order = "DESC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!,page.toString(),order)
                dialog.dismiss()
            }
            dialog.order_asc.setOnClickListener {
                this.page = 0
                this.order = "ASC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!,page.toString(),order)
                dialog.dismiss()
            }
        }

        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                // Loads ahead once the last visible item is within 10 of the end. With 40 items,
                // reaching position 30 fetches the next page, and no further page is asked for
                // until Utils.loading is false again.
                if (layoutManager.findLastVisibleItemPosition() >= recyclerView.adapter!!.itemCount - 10 && !Utils.loading) {
                    page++
                    Utils.progressBar.visibility = View.VISIBLE
                    Utils.loading = true
                    Utils().loadWallpapers(activity!!,page.toString(),order)
                }
            }
        })
        return view
    }
    fun startSection(){
        Utils.progressBar.visibility = View.VISIBLE
        // Replaces the previous section's queue so requests still waiting in it are not processed
        // here.
        Utils.queue.stop()
        Utils.queue =  Volley.newRequestQueue(activity!!)
        // Request a string response from the provided URL.
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, Utils().host+"start_section.php",
            Response.Listener<String> { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener
                val json = JSONObject(response)

                val top_wallpapers = json.getJSONArray("top")
                val all_wallpapers = json.getJSONArray("all")
                val total_wallpapers = json.getJSONArray("total")

                Utils.top_wallpapers = top_wallpapers.toString()
                Utils.all_wallpapers = all_wallpapers.toString()
                // The count comes from the "total" field of the first object in the "total" array.
                Utils.total_wallpapers = total_wallpapers.optJSONObject(0).get("total").toString()

                Utils().parserTop(activity!!)

                view!!.total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"

            },
            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["t"] = Home.categoria_selected

                return params
            }

        }
        // Allows one retry with the same timeout on each try, since the backoff multiplier is 1.
        stringRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley, 1, 1f)
        Utils.queue.add(stringRequest)

    }

}
