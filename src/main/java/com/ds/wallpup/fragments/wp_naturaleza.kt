/*
 * Shows the nature category of wallpapers in a grid. It fetches the section's first data with a
 * POST, then loads more pages as the user scrolls or picks a sort order. Views and results go into
 * shared fields on Utils (recycler, progress bar, queue, loading flag, selected list, wallpaper
 * strings), so onCreateView assigns the recycler and progress bar before startSection uses them.
 * Page and order live on the fragment and are passed as strings to loadWallpapers. The loading
 * flag blocks scroll-triggered requests while it is true.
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils
import org.json.JSONObject
import java.util.HashMap

class wp_naturaleza : Fragment() {

    /**
     * Zero-based page index; the first scroll past the threshold requests page 1.
     */
    var page = 0
    /**
     * Only "DESC" and "ASC" are ever assigned here.
     */
    var order = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // getParams in startSection reads this value as the t parameter, so it must be set before
        // that request is queued.
        Home.categoria_selected = "nature"
        val fragment_seleccionado = view.findViewById<TextView>(R.id.fragment_seleccionado)
        fragment_seleccionado.text = activity!!.getString(R.string.naturaleza)

        Utils.mRecyclerView_all = view.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById<ProgressBar>(R.id.progressBar_wall)

        // startSection shows Utils.progressBar, so it has to run after the assignment above.
        startSection()

        val total_wallpapers = view.findViewById<TextView>(R.id.total_wallpapers)
        // Shows the count cached from an earlier response; startSection's response rewrites this
        // text when it arrives.
        total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers +" )"

        val btn_order = view.findViewById<ImageView>(R.id.btn_order)
        btn_order.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val alerta = Utils().crearDialog(activity!!, R.layout.alert_order, true)
                alerta.show()
                alerta.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        alerta.dismiss()
                    }
                })
                alerta.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Resetting page to 0 and clearing the shared list, then notifying the
                        // adapter, empties the grid, so the reload starts over in the new order
                        // instead of appending.
                        page = 0
                        order = "DESC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                        alerta.dismiss()
                    }
                })
                alerta.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        page = 0
                        order = "ASC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                        alerta.dismiss()
                    }
                })
            }
        })

        //SCROLL INFINITO
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                // Fetches the next page once the last visible item is within 10 of the end; e.g.
                // with 40 items, reaching position 30 triggers it.
                if (lastVisiblePosition >= recyclerView.adapter!!.itemCount - 10){
                    // onScrolled fires many times per gesture; this check keeps a page from being
                    // requested again while a load is marked in progress.
                    if(!Utils.loading){
                        page ++
                        Utils.progressBar.visibility = View.VISIBLE
                        Utils.loading = true
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                    }
                }
            }
        })

        return view
    }

    fun startSection() {
        Utils.progressBar.visibility = View.VISIBLE
        // Stopping the old queue before replacing it means requests still waiting there are not
        // dispatched.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val postRequest: StringRequest = object : StringRequest(Method.POST, Utils().host +  "start_section.php", object : Response.Listener<String>{
                override fun onResponse(response: String?) {
                    // The user may have left this section before the answer came.
                    if (view == null) return
                    // The total array is expected to hold an object with a total field at index 0.
                    val jsonResponse = JSONObject(response)
                    val top = jsonResponse.getJSONArray("top")
                    val all = jsonResponse.getJSONArray("all")
                    val total = jsonResponse.getJSONArray("total")
                    Utils.top_wallpapers = top.toString()
                    Utils.all_wallpapers = all.toString()
                    Utils.total_wallpapers = total.optJSONObject(0).get("total").toString()
                    Utils().parserTop(activity!!)
                    val total_wallpapers = view!!.findViewById<TextView>(R.id.total_wallpapers)
                    total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers +" )"
                }
            }, object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    // Errors are reported only while the fragment still has a view.
                    if (view != null) Utils().errorConexion(activity!!)
                }
            }){
            // Volley calls this when building the POST body, so the category is read at send time,
            // not when the request object is made.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["t"] = Home.categoria_selected
                return params
            }
        }

        // Allows one retry; a backoff multiplier of 1 keeps the retry's timeout the same as the
        // first attempt's.
        postRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,1,1f)
        Utils.queue.add(postRequest)

    }



}
