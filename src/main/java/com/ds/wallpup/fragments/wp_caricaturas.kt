/*
 * Shows one wallpaper section as a grid: it sends a POST to start_section.php with the category,
 * stores the returned lists and total in static fields of Utils, and then loads later pages
 * through Utils().loadWallpapers. The recycler view, progress bar, loading flag, selected list and
 * request queue all live in Utils and are shared with other screens. onCreateView must publish the
 * views to Utils before startSection runs. Scrolling near the end, or picking a sort order in the
 * dialog, asks for more pages using this fragment's page and order.
 */
package com.ds.wallpup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import kotlinx.android.synthetic.main.fragment_wallpapers.view.*
import org.json.JSONObject
import java.util.HashMap

class wp_caricaturas:Fragment(){
    /**
     * Page index starting at zero, sent to loadWallpapers as a string. Changing the order resets
     * it to 0 and each scroll load adds one.
     */
    var  page:Int = 0
    /**
     * Sort direction passed to loadWallpapers, either "DESC" or "ASC".
     */
    var  order = "DESC"
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view  = inflater.inflate(R.layout.fragment_wallpapers, container, false)
        // getParams reads this value when the request is built, so it must be set before
        // startSection.
        Home.categoria_selected = "movies"
        //ID: MOVIES


        view.fragment_seleccionado.text = activity!!.getString(R.string.caricaturas)
        // These views go into static Utils fields so Utils methods can reach them. startSection
        // uses progressBar at once, so this must run first.
        Utils.mRecyclerView_all = view.findViewById(R.id.recycler_wallpapers)
        Utils.progressBar = view.findViewById(R.id.progressBar_wall)

        startSection()


        // Shows whatever total Utils holds right now. The response handler in startSection
        // replaces it with the new section's count.
        view.total_wallpapers.text =  activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"


        view.btn_order.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {


                val dialog = Utils().crearDialog(activity!!, R.layout.alert_order, true)
                dialog.show()
                dialog.findViewById<TextView>(R.id.btn_cancel_order).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                    }
                })

                dialog.findViewById<LinearLayout>(R.id.order_desc).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Starts again from page 0. Setting loading to true makes the scroll
                        // listener skip its check, and clearing the list empties the grid before
                        // the new first page is asked for.
                        page = 0
                        order = "DESC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()


                        Utils().loadWallpapers(activity!!,page.toString(),order)
                        dialog.dismiss()
                    }
                })
                dialog.findViewById<LinearLayout>(R.id.order_asc).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        page = 0
                        order = "ASC"
                        Utils.loading = true
                        Utils.list_selected.clear()
                        Utils.mRecyclerView_all.adapter!!.notifyDataSetChanged()

                        Utils().loadWallpapers(activity!!,page.toString(),order)
                        dialog.dismiss()
                    }
                })
            }

        })
        // Loads the next page when the list is scrolled near its end
        Utils.mRecyclerView_all.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast throws if the recycler uses any layout manager other than
                // GridLayoutManager.
                val manager = recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItem = manager.findLastVisibleItemPosition()

                // Loads ahead of time. With 40 items, showing item 30 meets 30 >= 40 - 10, so page
                // goes from 0 to 1. The loading flag is set before the call, so further scroll
                // events do not ask for the same page again.
                if (lastVisibleItem >= recyclerView.adapter!!.itemCount - 10 && !Utils.loading) {
                    page++
                    Utils.progressBar.visibility = ProgressBar.VISIBLE
                    Utils.loading = true
                    Utils().loadWallpapers(activity!!,page.toString(),order)
                }
            }
        })

        return view
    }

    fun startSection(){
        Utils.progressBar.visibility = ProgressBar.VISIBLE

        // Stopping the old Volley queue halts its dispatchers, so requests still queued from an
        // earlier section are not processed. A fresh queue then takes this request.
        Utils.queue.stop()
        Utils.queue = Volley.newRequestQueue(activity!!)


        val stringRequest:StringRequest = object: StringRequest(
            Request.Method.POST,
            Utils().host + "start_section.php",
            Response.Listener<String> { response ->
                // The user may have left this section before the answer came.
                if (view == null) return@Listener
                val obj = JSONObject(response)

                val top_wallpapers = obj.getJSONArray("top")
                val all_wallpapers = obj.getJSONArray("all")
                val total_wallpapers_json = obj.getJSONArray("total")


                Utils.top_wallpapers =  top_wallpapers.toString()
                Utils.all_wallpapers =  all_wallpapers.toString()
                Utils.total_wallpapers =   total_wallpapers_json.optJSONObject(0).get("total").toString()

                // Called only after the top, all and total strings have been saved into Utils.
                Utils().parserTop(activity!!)

                view!!.total_wallpapers.text = activity!!.getString(R.string.todos) + " ( " + Utils.total_wallpapers + " )"
            },

            Response.ErrorListener { if (view != null) Utils().errorConexion(activity!!) }){
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["t"] =  Home.categoria_selected
                return params
            }
        }

        // Keeps the timeout from Utils, allows one retry and uses a backoff multiplier of 1, so
        // the retry waits with the same timeout.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            Utils().limit_time_volley,
            1,
            1f)
        Utils.queue.add(stringRequest)
    }


}
