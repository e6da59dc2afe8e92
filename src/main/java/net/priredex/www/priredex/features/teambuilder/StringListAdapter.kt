/*
 * Shows a list of strings in a RecyclerView, with one TextView built in code for each row. Calling
 * update swaps the whole list.
 */
package net.priredex.www.priredex.features.teambuilder

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class StringListAdapter(private var items: List<String>) :
    RecyclerView.Adapter<StringListAdapter.VH>() {

    inner class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tv = TextView(parent.context)
        /**
         * The padding values are raw pixels, so row spacing changes with screen density.
         */
        tv.setPadding(48, 20, 48, 20)
        tv.textSize = 14f
        tv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return VH(tv)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.tv.text = items[position]
    }

    override fun getItemCount() = items.size

    fun update(newItems: List<String>) {
        items = newItems
        // Rebinds every row without animation, since no diff between the old and new lists is
        // computed.
        notifyDataSetChanged()
    }
}
