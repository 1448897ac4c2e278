/*
 * Shows the vehicles wallpaper category: it inflates the shared wallpapers layout, points the
 * static views and the category in Home and Utils at this screen, and asks the server for the
 * section's data. startSection replaces the shared Volley queue and posts the category to
 * start_section.php; the reply fills the top, all and total strings in Utils, then parserTop runs
 * and the total label is refreshed. Later pages come from loadWallpapers, started either by the
 * order dialog, which restarts at page 0, or by scrolling near the end of the grid. The page and
 * order fields carry the paging state between these paths, and Utils.loading stops the scroll path
 * from asking again while a load is marked as running.
 */
package com.ds.wallpup.fragments

import android.app.Dialog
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class wp_vehiculos : Fragment() {

    /**
     * Zero-based page index sent to loadWallpapers; the scroll listener increments it and each
     * order choice resets it to 0.
     */
    var page : Int = 0
    /**
     * Sort direction passed with every page request; only "DESC" or "ASC" are ever assigned here.
     */
    var order : String = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // Set before startSection because getParams reads this shared value when the request is
        // sent, not when it is built.
        Home.categoria_selected = "vehicles"

        val titulo_text = view.findViewById<TextView>(R.id.fragment_seleccionado)
        titulo_text.setText(activity!!.getString(R.string.vehiculos))

        // These views must be stored before startSection, which shows Utils.progressBar straight
        // away, and they let Utils methods draw into this fragment's views.
        Utils.mRecyclerView_all = view.findViewById<RecyclerView>(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById<ProgressBar>(R.id.progressBar_wall)

        startSection()

        val total_text = view.findViewById<TextView>(R.id.total_wallpapers)
        // Shows whatever total Utils holds from before; the response handler rewrites this label
        // once the server answers.
        total_text.setText(activity!!.getString(R.string.todos)+ " ( "+Utils.total_wallpapers+" )")

        val btn_order = view.findViewById<ImageView>(R.id.btn_order)

        btn_order.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                val utils = Utils()
                val dialog: Dialog = utils.crearDialog(activity!!, R.layout.alert_order, true)
                dialog.show()

                dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Changing the order restarts paging: page 0, an emptied list and a
                        // notified adapter, so the grid clears before the first page arrives in
                        // the new order.
                        page = 0
                        order = "DESC"
                        // Marking a load as running keeps the scroll listener from requesting
                        // another page while this one is pending.
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        page = 0
                        order = "ASC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                        dialog.dismiss()
                    }
                })
            } })

        // Load the next page when the list nears its end
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val gridLayoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastItem = gridLayoutManager.findLastVisibleItemPosition()
                // Loads ahead of the end: with 40 items the threshold is 30, so once item 30 is
                // visible and no load is marked running, page becomes 1.
                if (lastItem >= recyclerView.adapter!!.itemCount - 10 && !Utils.loading) {
                    page++
                    Utils.progressBar.visibility = View.VISIBLE
                    Utils.loading = true
                    val utils = Utils()
                    utils.loadWallpapers(activity!!, page.toString(), order)
                }
            }
        })

        return view
    }

    fun startSection(){
        Utils.progressBar.visibility = View.VISIBLE
        // Stops the previous shared queue so it no longer dispatches its pending requests, then a
        // new queue takes its place for this section.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val start_all = object : StringRequest(
            Method.POST, Utils().host+"start_section.php",
            Response.Listener { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener
                val jsonObject = JSONObject(response)
                val jsonTop: JSONArray = jsonObject.getJSONArray("top")
                val jsonAll: JSONArray = jsonObject.getJSONArray("all")
                val jsonTotal: JSONArray = jsonObject.getJSONArray("total")
                Utils.top_wallpapers = jsonTop.toString()
                Utils.all_wallpapers = jsonAll.toString()
                // Only the first object of the "total" array is read, and its "total" field is
                // kept as text for the label.
                Utils.total_wallpapers = jsonTotal.optJSONObject(0).get("total").toString()
                val utils = Utils()
                utils.parserTop(activity!!)
                val total_text = view!!.findViewById<TextView>(R.id.total_wallpapers)
                total_text.setText(activity!!.getString(R.string.todos)+ " ( "+Utils.total_wallpapers+" )")
            },
            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }

        ) {
            override fun getParams():MutableMap<String,String>{
                val params : MutableMap<String,String> = HashMap()
                params.put("t", Home.categoria_selected);
                return params
            }
        }

        // Uses the shared timeout from Utils and allows one retry; with a multiplier of 1, Volley
        // doubles the timeout for that retry.
        start_all.retryPolicy = DefaultRetryPolicy(
            Utils().limit_time_volley,
            1,
            1f
        )
        Utils.queue.add(start_all)
    }

}
