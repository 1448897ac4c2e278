/*
 * Shows the anime wallpaper section: it marks "anime" as the selected category, hands its list and
 * progress bar to shared static fields in Utils, and posts start_section.php to fetch the top, all
 * and total data. The response is stored in those same Utils statics, and parserTop then consumes
 * it. Loading more pages and reordering both go through Utils().loadWallpapers with this
 * fragment's page and order. Utils.loading acts as a shared guard, so only one load starts at a
 * time.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils
import java.util.HashMap
import kotlinx.android.synthetic.main.fragment_wallpapers.view.*
import org.json.JSONObject

class wp_anime : Fragment() {

    /**
     * Zero-based page index, and order is "DESC" or "ASC"; both are sent with every loadWallpapers
     * call.
     */
    var page: Int = 0
    var order: String = "DESC"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_wallpapers, container, false)


        // This must be set before the request is queued, because getParams reads it to pick the
        // category.
        Home.categoria_selected = "anime"

        view.fragment_seleccionado.text = activity!!.getString(R.string.anime)

        // startSection uses Utils.progressBar, so both shared views must be assigned before it
        // runs.
        Utils.mRecyclerView_all = view.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById(R.id.progressBar_wall)

        startSection()

        // This shows whatever total is already in Utils; the response handler rewrites the label
        // once the new total arrives.
        view.total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " +  Utils.total_wallpapers + " )"
        view.btn_order.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val dialog = Utils().crearDialog(activity!!, R.layout.alert_order, true)
                dialog.show()

                dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }

                })

                dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        // Restarting at page 0 lets later scroll paging continue from the first
                        // page of the new order.
                        page = 0
                        order = "DESC"
                        // Setting loading first stops the scroll listener from firing another load
                        // while the cleared list is empty.
                        Utils.loading = true
                        Utils.list_selected.clear()

                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        Utils().loadWallpapers(activity!!, page.toString(), order)

                        dialog.dismiss()
                    }

                })

                dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object: View.OnClickListener{
                    override fun onClick(v: View?) {
                        page = 0
                        order = "ASC"
                        Utils.loading = true
                        Utils.list_selected.clear()

                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        Utils().loadWallpapers(activity!!, page.toString(), order)
                        dialog.dismiss()
                    }

                })
            }

        })

        Utils.mRecyclerView_all.addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItem = (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                // With 40 items, a last visible position of 30 meets 30 >= 40 - 10, so page goes
                // from 0 to 1 and the next batch is requested.
                if(visibleItem >= recyclerView.adapter!!.itemCount - 10){
                    if(!Utils.loading){
                        page += 1
                        Utils.progressBar.visibility = View.VISIBLE
                        Utils.loading = true
                        Utils().loadWallpapers(activity!!, page.toString(), order)
                    }

                }
            }
        })

        return view
    }


    fun startSection(){
        Utils.progressBar.visibility = View.VISIBLE
        // Stopping the old queue keeps requests from a previous section from being dispatched
        // before a fresh queue is built for this one.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)
        val stringRequest = object : StringRequest(Request.Method.POST, Utils().host+"start_section.php", object: Response.Listener<String>{
            override fun onResponse(response: String?) {
                // The user may have left this section before the answer came.
                if (view == null) return
                // A null or malformed body throws here. The reply must hold "top", "all" and
                // "total" arrays.
                val json = JSONObject(response!!)
                val jsonArrayTop = json.getJSONArray("top")
                val jsonArrayAll = json.getJSONArray("all")
                val jsonArrayTotalWallpapers = json.getJSONArray("total")
                Utils.top_wallpapers = jsonArrayTop.toString()
                Utils.all_wallpapers = jsonArrayAll.toString()
                // The count is read from the "total" field of the first object in the "total"
                // array.
                Utils.total_wallpapers = jsonArrayTotalWallpapers.optJSONObject(0)["total"].toString()
                Utils().parserTop(activity!!)
                view!!.total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " +  Utils.total_wallpapers + " )"
            }

        }, object : Response.ErrorListener{
            override fun onErrorResponse(error: VolleyError?) {
                // The connection error is only shown while this fragment still has a view.
                if (view != null) Utils().errorConexion(activity!!)
            }

        }){
            // Volley calls this when it sends the POST, so t holds the category selected at that
            // moment.
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["t"] = Home.categoria_selected
                return params
            }
        }

        // The timeout comes from Utils, with Volley's default retry count and backoff.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(Utils().limit_time_volley, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        Utils.queue.add(stringRequest)
    }
}
