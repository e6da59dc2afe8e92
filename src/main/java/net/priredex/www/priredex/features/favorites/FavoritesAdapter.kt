/*
 * Binds each stored favorite name to a row holding a label and a delete button. Inflated rows are
 * reused through a FavoriteHolder kept in each view's tag. Names store "/" as "__", and the label
 * and page extra turn them back. Tapping the label opens MainActivity and finishes the host
 * activity. The delete button removes the favorite's ".mht" and ".srl" files and its row.
 */
package net.priredex.www.priredex.features.favorites

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import java.io.File
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity

/**
 * The context must be an Activity, because rows are inflated and the host is finished through
 * casts.
 */
class FavoritesAdapter(private val context: Context, private val layoutResourceId: Int, private val data: ArrayList<String>) : ArrayAdapter<String>(context, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: FavoriteHolder
        if (convertView == null) {

            val inflater = (context as Activity).layoutInflater
            convertView = inflater.inflate(layoutResourceId, parent, false)
            holder = FavoriteHolder()
            holder.textName = convertView!!.findViewById<TextView>(R.id.label)
            holder.btnDelete = convertView.findViewById<ImageButton>(R.id.delete_btn)
            convertView.tag = holder
        } else {

            // Every inflated row gets its holder tag above, so recycled views always carry one.
            holder = convertView.tag as FavoriteHolder
        }

        val favorite = data[position]
        // For example, the stored "A__B" is shown as "A/B".
        holder.textName!!.text = favorite.replace("__", "/")

        // Listeners are set again on every bind because recycled rows keep the previous row's
        // listeners and captured favorite.
        holder.textName!!.setOnClickListener {
            val intent = Intent(context, MainActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            intent.putExtra("page", favorite.replace("__", "/"))
            intent.putExtra("lista", 1)
            context.startActivity(intent)
            (context as Activity).finish()
        }

        holder.btnDelete!!.setOnClickListener {
            // Files are named by the stored name with "__", not the displayed one; the result of
            // delete is ignored, so a missing file is not reported.
            File(context.filesDir.absolutePath + File.separator + favorite + ".mht").delete()
            File(context.filesDir.absolutePath + File.separator + favorite + ".srl").delete()
            // ArrayAdapter removes the first equal string from data, which is also this adapter's
            // list, and refreshes the ListView.
            remove(getItem(position))

            // Removing the last row shows the empty view and lays the list out at once, which
            // detaches the row, so the snackbar is anchored on the list itself.
            Snackbar.make(parent, favorite.replace("__", "/") + " borrado de Favoritos",
                    Snackbar.LENGTH_LONG).show()
        }

        return convertView!!

    }

    /**
     * Caches the row's two views so that rebinding skips findViewById.
     */
    private class FavoriteHolder {
        var textName: TextView? = null
        var btnDelete: ImageButton? = null
    }

}
