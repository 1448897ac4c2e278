/*
 * Shows the user's favourite wallpapers in a grid, read from a JSON file in the app's files
 * folder. When the view is created, the fragment clears the shared companion list and fills it
 * with item_wallp_fav entries parsed from the file's "favorite" array. If there is at least one
 * entry, it attaches a grid layout manager and an adapter_fav that wraps that same list. A missing
 * file is created empty, and a file with no entries or content that fails to parse shows a
 * no-favourites toast instead. Tapping a card opens wallpaper_options, and onResume asks the
 * adapter to redraw whatever the shared list holds.
 */
package com.ds.wallpup.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ds.wallpup.Home
import com.ds.wallpup.R
import com.ds.wallpup.Utils.item_wallp_fav
import com.ds.wallpup.wallpaper_options
import kotlinx.android.synthetic.main.cv_wall_all.view.*
import kotlinx.android.synthetic.main.fragment_wallpapers.view.*
import org.json.JSONObject
import java.io.File
import kotlin.text.Charsets

class wp_favoritos : Fragment() {
    lateinit var mRecycler: RecyclerView
    lateinit var progressBar: ProgressBar
    /**
     * Absolute path to the app's files folder; the favourites file "fav" sits directly inside it.
     */
    val file_folder = "data/data/com.ds.wallpup/files"
    val file = File("$file_folder/fav")


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_wallpapers, container, false)
        view.fragment_seleccionado.text = activity!!.getString(R.string.favoritos)
        mRecycler = view.findViewById(R.id.recycler_wallpapers)
        progressBar = view.findViewById(R.id.progressBar_wall)
        Home.view_top.visibility = View.GONE
        // Parsing runs synchronously before the view is returned, so the progress bar is shown and
        // hidden within this one call.
        leerJsonWallpapers()
        view.btn_order.visibility = View.INVISIBLE


        return view
    }

    override fun onResume() {
        super.onResume()

        // The adapter is set only when the whole file was read and held at least one entry.
        if (list_favorites.size > 0){
            mRecycler.adapter?.notifyDataSetChanged()
        }
    }

    private fun leerJsonWallpapers() {
        progressBar.visibility = View.VISIBLE
        // The list lives in the companion object and outlives this fragment instance, so it is
        // emptied first to avoid duplicating entries when the view is recreated.
        list_favorites.clear()
        if (file.exists()){
            try {
                // The favourites file holds the whole JSON document on its first line
                val myJson = file.bufferedReader(Charsets.UTF_8).use { it.readLine() }
                // optJSONArray gives null when "favorite" is absent; the length() call below then
                // throws, and the catch shows the no-favourites toast.
                val jsarray =  JSONObject(myJson).optJSONArray("favorite")
                if (jsarray.length() >= 1){
                    for (i in 0 until jsarray.length()) {
                        val wallpaper_obj = jsarray.optJSONObject(i)

                        // The id is stored as a string in the JSON. A non-numeric value throws,
                        // and the catch below hides the progress bar and shows no list.
                        val id =  Integer.parseInt(wallpaper_obj.getString("id"))
                        val path = wallpaper_obj.getString("url_img")
                        val sub_category = wallpaper_obj.getString("category")


                        list_favorites.add(item_wallp_fav(id,path,sub_category))
                    }
                    // The column count comes from an integer resource, so it can differ by screen
                    // configuration.
                    val count_recycler = resources.getInteger(R.integer.width_grid)
                    mRecycler.layoutManager = GridLayoutManager(activity,count_recycler)
                    // The adapter keeps the same list object, so notifyDataSetChanged in onResume
                    // reflects later changes to list_favorites.
                    mRecycler.adapter = adapter_fav(list_favorites,activity!!)
                }else{
                    Toast.makeText(activity,activity!!.getString(R.string.no_fav),Toast.LENGTH_LONG).show()
                }

                progressBar.visibility = View.INVISIBLE
            }catch (e: Exception){
                progressBar.visibility = View.INVISIBLE
                Toast.makeText(activity,activity!!.getString(R.string.no_fav),Toast.LENGTH_LONG).show()
            }
        }else{
            // Creating the folder first matters because createNewFile throws an IOException when
            // the parent folder does not exist.
            File(file_folder).mkdirs()
            file.createNewFile()
            file.setReadable(true)
            file.setWritable(true)
            Toast.makeText(activity,activity!!.getString(R.string.no_fav),Toast.LENGTH_LONG).show()
            progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Binds each favourite to a cv_wall_all card; the given context is the one used to start the
     * options activity on tap.
     */
    class adapter_fav(val mItems: List<item_wallp_fav>, val context: Context) : RecyclerView.Adapter<adapter_fav.viewHolder>() {

        // Creates and inflates view and return  = My View Holder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewHolder {

            val view = LayoutInflater.from(parent.context).inflate(R.layout.cv_wall_all, parent, false)


            return viewHolder(view)
        }

        // Returns size of data list
        override fun getItemCount(): Int {
            return mItems.size
        }


        // Holds the view of one favourite and binds its image and click action
        inner class viewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            fun bindItems(item: item_wallp_fav) {
                Glide.with(itemView.context).load(item.path).into(itemView.img_wallp)

                itemView.setOnClickListener {
                    // Passes the fav flag together with the stored url, numeric id and category as
                    // extras.
                    context.startActivity( Intent(context,wallpaper_options::class.java)
                        .putExtra("fav",true)
                        .putExtra("url_img", item.path)
                        .putExtra("id", item.id)
                        .putExtra("category", item.category)
                    )
                }
            }

        }

        // Called by RecyclerView to display the data at specified position
        override fun onBindViewHolder(holder: viewHolder, position: Int) {

            holder.bindItems(mItems[position])

        }




    }
    companion object{

        /**
         * One list is shared by every instance for the life of the process; each onCreateView
         * replaces its contents.
         */
        val list_favorites: ArrayList<item_wallp_fav> = ArrayList()
    }
}
