/*
 * Shows Langlink entries in a RecyclerView, where a null entry stands for a loading row.
 * getItemViewType sends nulls to a progress-bar holder and other entries to a holder with name and
 * title text. The list is held by reference, so changes the caller makes appear after notifying
 * the adapter.
 */
package net.priredex.www.priredex.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.priredex.www.priredex.R

class LangAdapter(data: MutableList<Langlink?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: MutableList<Langlink?>? = null
    private val viewTypeItem = 0
    private val viewTypeLoading = 1
    /**
     * For a list [a, null], position 0 binds a's texts and position 1 shows a spinner.
     */
    override fun getItemViewType(position: Int): Int =
        if (data!![position] == null) viewTypeLoading
        else viewTypeItem

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        if (viewType == viewTypeItem) {
            v = LayoutInflater.from(parent.context).inflate(R.layout.main_lang_item_layout, parent, false)
            return MyHolder(v)
        } else {
            v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
            return ProgressViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            val lang=data!![position]!!
            holder.langName.text = lang.langname
            holder.langTitle.text = lang.title
        } else if (holder is ProgressViewHolder) holder.progressBar.isIndeterminate = true
    }

    /**
     * A null list is treated as empty.
     */
    override fun getItemCount(): Int {
        return if (data != null) data!!.size
        else 0
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var langName: TextView = itemView.findViewById(R.id.langName)
        var langTitle: TextView = itemView.findViewById(R.id.langTitle)

    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)

    }

    /**
     * The init block runs after the property initializer, so the constructor's list replaces the
     * null default.
     */
    init {
        this.data = data
    }
}
