/*
 * Shows the "hot" wallpaper section as a paged grid whose sort order can be switched. Creating the
 * view stores the recycler view and progress bar in static fields on Utils, then posts to
 * start_section.php for the section's first data. The response fills the shared Utils top, all and
 * total fields and refreshes the total label. A scroll listener and the order dialog fetch later
 * pages through Utils().loadWallpapers, using page, order and the shared Utils.loading flag so
 * only one page request is started at a time.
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
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils

import org.json.JSONObject

import java.util.HashMap

class wp_hot : Fragment() {
    /**
     * Zero-based index of the last page requested; each sort change resets it to 0.
     */
    var page:Int = 0
    var order:String = "DESC"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // Set before startSection, because getParams reads this value when the request is built
        // and sends it as "t".
        Home.categoria_selected = "hot"
        val txt_seleccionado = root.findViewById<TextView>(R.id.fragment_seleccionado)
        txt_seleccionado.text = activity!!.getString(R.string.hot)
        Utils.mRecyclerView_all = root.findViewById(R.id.recycler_wallpapers)
        // startSection shows this progress bar, so both shared views must be assigned before the
        // call on the next line.
        Utils.progressBar = root.findViewById(R.id.progressBar_wall)
        startSection()
        val total = root.findViewById<TextView>(R.id.total_wallpapers)
        // This shows the total kept from an earlier load; the response listener rewrites it once
        // the new total arrives.
        total.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"
        val btn_order = root.findViewById<ImageView>(R.id.btn_order)
        btn_order.setOnClickListener {
            val alert_order = Utils().crearDialog(activity!!, R.layout.alert_order, true)
            alert_order.show()
            val btn_cancel_order = alert_order.findViewById<TextView>(R.id.btn_cancel_order)
            btn_cancel_order.setOnClickListener { alert_order.dismiss() }
            val order_desc = alert_order.findViewById<LinearLayout>(R.id.order_desc)
            order_desc.setOnClickListener {
                // Resetting the page, marking loading and emptying the shared list first keeps the
                // scroll listener from requesting another page while the grid is cleared and
                // reloaded from page 0.
                page = 0
                order = "DESC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
                alert_order.dismiss()
            }
            val order_asc = alert_order.findViewById<LinearLayout>(R.id.order_asc)
            // Same reset as the descending option, but the reload asks for ascending order.
            order_asc.setOnClickListener {
                page = 0
                order = "ASC"
                Utils.loading = true
                Utils.list_selected.clear()
                Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                Utils().loadWallpapers(activity!!, page.toString(), order)
                alert_order.dismiss()
            }
        }
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // LAST VISIBLE ELEMENT IS WITHIN THE FINAL 10 ITEMS OF THE LIST
                val cercaDelFinal = (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition() >= recyclerView.adapter!!.itemCount - 10

                // IF NEAR THE END AND THERE ARE NO REQUESTS BEFORE, LOAD THE NEXT PAGE
                if (cercaDelFinal && !Utils.loading) {
                    // With 40 items, a last visible position of 30 gives 30 >= 40 - 10, so page 1
                    // becomes page 2 here.
                    page = page + 1
                    Utils.progressBar.visibility = ProgressBar.VISIBLE
                    Utils.loading = true
                    Utils().loadWallpapers(activity!!, page.toString(), order)
                }
            }
        })
        return root
    }
    
    fun startSection(){
        Utils.progressBar.visibility = ProgressBar.VISIBLE
        // Stops the previous shared queue so its waiting requests are not sent, then gives Utils a
        // fresh queue for this section.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val stringRequest = object:StringRequest(
            Method.POST,
            Utils().host + "start_section.php",
            Response.Listener { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener
                val jsonObject = JSONObject(response)
                val jsonTop = jsonObject.getJSONArray("top")
                val jsonAll = jsonObject.getJSONArray("all")
                val jsonTotal = jsonObject.getJSONArray("total")
                Utils.top_wallpapers = jsonTop.toString()
                Utils.all_wallpapers = jsonAll.toString()
                // The count is read from the first object of the "total" array under the key
                // "total" and kept as a string.
                Utils.total_wallpapers = jsonTotal.optJSONObject(0).get("total").toString()
                Utils().parserTop(activity!!)
                val total = view!!.findViewById<TextView>(R.id.total_wallpapers)
                total.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"
            },
            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) })
        {
            override fun getParams() : MutableMap<String, String>{
                val hashMap = HashMap<String, String>()
                hashMap["t"] = Home.categoria_selected
                return hashMap
            }
        }
        // One retry with the same timeout, because the backoff multiplier is 1.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(Utils().limit_time_volley, 1, 1f))
        Utils.queue.add(stringRequest)
    }
}
