/*
 * Binds each favorite name to a row that can open the page or delete it. Names are stored with
 * "__" in place of "/", and each row shows the name with "/" restored. Rows are recycled through a
 * FavoriteHolder kept in the view's tag. Deleting a row removes both of that favorite's files and
 * the adapter item.
 */
package net.priredex.www.priredex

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

class FavoritesAdapter(private val context: Context, private val layoutResourceId: Int, private val data: ArrayList<String>) : ArrayAdapter<String>(context, layoutResourceId, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: FavoriteHolder
        // A fresh row is inflated and its views are cached in a holder; a recycled row reuses its
        // holder, so findViewById runs once per row view.
        if (convertView == null) {
            // The context must be an Activity: its layoutInflater is used here, and the click
            // handler below also casts it to call finish.
            val inflater = (context as Activity).layoutInflater
            convertView = inflater.inflate(layoutResourceId, parent, false)
            holder = FavoriteHolder()
            holder.textName = convertView.findViewById(R.id.label)
            holder.btnDelete = convertView.findViewById(R.id.delete_btn)
            convertView.tag = holder
        } else {
            holder = convertView.tag as FavoriteHolder
        }
        val page = data[position]

        // The stored name "Foo__Bar" is shown as "Foo/Bar"; the same conversion is sent to
        // MainActivity.
        holder.textName!!.text = page.replace("__", "/")
        holder.textName!!.setOnClickListener {
            val intent = Intent(context, MainActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            intent.putExtra("page", page.replace("__", "/"))
            // "lista" is set to 1 for MainActivity, alongside the page title.
            intent.putExtra("lista", 1)
            context.startActivity(intent)

            // close this activity
            (context as Activity).finish()
        }
        // Listeners are set again on every bind, so a recycled row always acts on its current page
        // and not on an earlier one.
        holder.btnDelete!!.setOnClickListener { v: View ->
            File(context.filesDir.absolutePath + File.separator + page + ".mht").delete()
            // Both the ".mht" and ".srl" files share the stored name; each delete is attempted
            // independently.
            File(context.filesDir.absolutePath + File.separator + page + ".srl").delete()
            // Removes by value through ArrayAdapter, which also notifies the list to redraw.
            remove(getItem(position))
            // Removing the last row shows the empty view and lays the list out at once, which
            // detaches the row, so the snackbar is anchored on the list itself.
            Snackbar.make(parent, page.replace("__", "/") + " borrado de Favoritos", Snackbar.LENGTH_LONG).show()
        }
        return convertView!!
    }

    private class FavoriteHolder {
        var textName: TextView? = null
        var btnDelete: ImageButton? = null
    }
}
