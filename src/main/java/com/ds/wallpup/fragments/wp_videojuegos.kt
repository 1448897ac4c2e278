/*
 * Shows the games category of the wallpaper grid and pages through it as the user scrolls.
 * onCreateView marks the category, stores the grid and progress bar in shared Utils fields, and
 * calls startSection, which posts to start_section.php and stores the returned top, all and total
 * data in Utils before calling parserTop. The order dialog and the scroll listener both call
 * Utils().loadWallpapers with this fragment's page and order. Utils.loading gates those calls, and
 * this class only ever sets it to true.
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

class wp_videojuegos : Fragment() {
    /**
     * Page index sent to loadWallpapers; it starts at 0 and each near-end scroll adds one.
     */
    var page = 0

    /**
     * Sort order sent with every page request, either "DESC" or "ASC".
     */
    var order = "DESC"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var layout =inflater.inflate(R.layout.fragment_wallpapers, container, false)

        // Must be set before startSection, because getParams reads it as the "t" parameter.
        Home.categoria_selected = "games"
        var text=layout.findViewById<TextView>(R.id.fragment_seleccionado)
        text.text=activity!!.getString(R.string.games)

        Utils.mRecyclerView_all=layout.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar=layout.findViewById(R.id.progressBar_wall)

        // Runs after the progress bar is stored, since startSection shows it straight away.
        startSection()

        val total_wp=layout.findViewById<TextView>(R.id.total_wallpapers)
        // Until the response arrives, this shows whatever total Utils already holds; the response
        // listener rewrites it.
        total_wp.text=activity!!.getString(R.string.todos)+" ( "+Utils.total_wallpapers+" )"

        val btn_order=layout.findViewById<ImageView>(R.id.btn_order)

        btn_order.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {

                val functions=Utils()
                val dialog = functions.crearDialog(activity!!,R.layout.alert_order,true)

                dialog.show()

                dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(p0: View?) {
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // Restarting at page 0 means the next near-end scroll asks for page 1 in
                        // the new order.
                        page=0

                        order="DESC"

                        // Blocks the scroll listener from asking for another page while this
                        // reload is pending.
                        Utils.loading=true

                        Utils.list_selected.clear()

                        // Clearing the shared list and notifying the adapter empties the grid
                        // before the reordered data comes back.
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        val functions=Utils()
                        functions.loadWallpapers(activity!!,page.toString(),order)

                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object:View.OnClickListener{
                    override fun onClick(p0: View?) {
                        page=0

                        order="ASC"

                        Utils.loading=true

                        Utils.list_selected.clear()

                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        val functions=Utils()
                        functions.loadWallpapers(activity!!,page.toString(),order)

                        dialog.dismiss()
                    }
                })
            }
        })


        Utils.mRecyclerView_all.addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // The grid's layout manager is cast to GridLayoutManager, so it must be one.
                val manager: GridLayoutManager =recyclerView.layoutManager as GridLayoutManager

                val lastvisibleitemposition = manager.findLastVisibleItemPosition()

                // Load the next page when the list is within 10 items of its end
                if (lastvisibleitemposition >= recyclerView.adapter!!.itemCount-10){
                      if(!Utils.loading){
                          // For example, with 30 items and item 20 as the last visible one, 20 >=
                          // 30-10, so page goes from 0 to 1.
                          page+=1
                          Utils.progressBar.visibility=View.VISIBLE
                          Utils.loading=true
                          val functions=Utils()
                          functions.loadWallpapers(activity!!,page.toString(),order)
                      }
                }

            }
        })
        return layout
    }

    fun startSection(){
        Utils.progressBar.visibility=View.VISIBLE
        // Stops the old shared queue, so requests still waiting there are not dispatched, then
        // replaces it with a fresh queue.
        Utils.queue.stop()
        val queue = Volley.newRequestQueue(activity!!)
        Utils.queue=queue

        val url =Utils().host+"start_section.php"

        val stringRequest = object : StringRequest(Request.Method.POST,url,
                Response.Listener { response ->
                    // The user may have left this section before the answer came.
                    if (view == null) return@Listener

                    val json=JSONObject(response)

                    val top=json.getJSONArray("top")
                    val all=json.getJSONArray("all")
                    val total=json.getJSONArray("total")

                    Utils.top_wallpapers=top.toString()
                    Utils.all_wallpapers=all.toString()
                    // Takes the "total" field of the first object, so [{"total":250}] is stored as
                    // "250".
                    Utils.total_wallpapers=total.optJSONObject(0).get("total").toString()


                    val functions=Utils()
                    functions.parserTop(activity!!)

                    // view is known to be non-null here because of the early return above.
                    val total_wp=view!!.findViewById<TextView>(R.id.total_wallpapers)
                    total_wp.text=activity!!.getString(R.string.todos)+" ( "+Utils.total_wallpapers+" )"

                },
                Response.ErrorListener { error -> if (view != null) Utils().errorConexion(activity!!) })
        {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["t"] = Home.categoria_selected
                return params
            }
        }

        // Uses Utils().limit_time_volley as the timeout, with Volley's default retry count and
        // backoff multiplier.
        stringRequest.retryPolicy = DefaultRetryPolicy(Utils().limit_time_volley,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        Utils.queue.add(stringRequest)
    }
}
