/*
 * Feeds a RecyclerView from a nullable list of Langlink entries, where a null entry stands for a
 * loading row. getItemViewType picks the row kind from the entry, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills in either the name and title text or an
 * indeterminate spinner.
 */
package net.priredex.www.priredex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class LangAdapter(private var data:List<Langlink?>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for real entries; it must differ from viewTypeLoading for the null check to route
     * rows correctly.
     */
    private var viewTypeItem = 0
    private val viewTypeLoading = 1

    override fun getItemViewType(position: Int): Int {
        // Null entries become loading rows; with a null list getItemCount returns 0, so this is
        // not reached.
        return if (data!![position] == null)
            viewTypeLoading
        else
            viewTypeItem
    }

    private class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var langName: TextView = itemView.findViewById(R.id.langName)
        var langTitle: TextView = itemView.findViewById(R.id.langTitle)
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == viewTypeItem) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.lang_item_layout, parent, false)
                MyHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(v)
            }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is MyHolder) {
            // Only non-null entries reach this branch, because getItemViewType sends them to
            // MyHolder.
            val currentItem = data!![position]
            holder.langName.text = currentItem!!.langname
            holder.langTitle.text = currentItem.title
        } else if(holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }
}
