/*
 * Shows a list of Section items in a RecyclerView table of contents, each as a header or as one of
 * three section levels. getItemViewType passes each item's type to onCreateViewHolder, which
 * inflates the matching layout and holder. onBindViewHolder then casts the holder by that same
 * type to set the title, so an item's type must not change between those calls. A type outside the
 * four known ones gets a progress bar holder, and nothing is bound to it.
 */
package net.priredex.www.priredex

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ToCAdapter(list: List<Section>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When this is null the adapter reports zero items.
     */
    private var mList: List<Section>? = list

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var progressBar: ProgressBar

        init {
            progressBar = itemView.findViewById(R.id.progressBar1)
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //This is the headerView TextView
        val mTitle: TextView = itemView.findViewById(R.id.headerTextView)
    }

    class Level1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitle: TextView = itemView.findViewById(R.id.section1TextView)
    }

    class Level2ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitle: TextView = itemView.findViewById(R.id.section2TextView)
    }

    class Level3ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitle: TextView = itemView.findViewById(R.id.section3TextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when(viewType) {
        Section.LEVEL1_TYPE -> Level1ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section1_layout, parent, false))
        Section.LEVEL2_TYPE -> Level2ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section2_layout, parent, false))
        Section.LEVEL3_TYPE -> Level3ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section3_layout, parent, false))
        Section.HEADER_TYPE -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_title, parent, false))
        // The loading type and any unrecognized type both fall back to the progress bar layout.
        VIEW_TYPE_LOADING -> ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false))
        else -> ProgressViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder was created for getItemViewType(position), so each cast below matches
        // item.type.
        val item = mList!![position]
        when (item.type) {
            Section.LEVEL1_TYPE -> (holder as Level1ViewHolder).mTitle.text = item.name
            Section.LEVEL2_TYPE -> (holder as Level2ViewHolder).mTitle.text = item.name
            Section.LEVEL3_TYPE -> (holder as Level3ViewHolder).mTitle.text = item.name
            Section.HEADER_TYPE -> (holder as HeaderViewHolder).mTitle.text = item.name
        }
    }

    override fun getItemCount(): Int {
        return if (mList == null) 0 else mList!!.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (mList != null) {
            val item = mList!![position]
            item.type
        } else 0
    }

    /**
     * This only swaps the list reference and makes no notify call, so callers must notify the
     * adapter for the view to refresh.
     */
    fun setData(items: List<Section>) {
        mList = items
    }

    companion object {
        private const val VIEW_TYPE_LOADING = 11
    }
}
