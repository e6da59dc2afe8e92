/*
 * Shows a list of Section items as a table of contents in a RecyclerView, with a different row
 * layout for each section type. getItemViewType returns the section's own type, onCreateViewHolder
 * picks the layout and holder from that value, and onBindViewHolder casts the holder back using
 * the same type to set its title. Any type outside the four section types gets a progress-bar row,
 * which is never bound. setData only swaps the list reference, so the view has to be refreshed
 * separately.
 */
package net.priredex.www.priredex.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.priredex.www.priredex.R

class ToCAdapter(private var mList: List<Section>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is the section.type value from getItemViewType, so each branch matches one kind of
     * section; any value not listed, VIEW_TYPE_LOADING included, inflates the progress-bar layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            Section.LEVEL1_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_section1_layout, parent, false)
                Level1ViewHolder(view)
            }
            Section.LEVEL2_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_section2_layout, parent, false)
                Level2ViewHolder(view)
            }
            Section.LEVEL3_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_section3_layout, parent, false)
                Level3ViewHolder(view)
            }
            Section.HEADER_TYPE -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.main_toc_title, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.progressbar, parent, false)
                ProgressViewHolder(view)
            }
        }
    }


    /**
     * Each cast holds because the holder was created for this same position's section.type; a
     * section of any other type leaves the holder as inflated, with no text set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val section: Section = mList[position]

        when (section.type) {
            Section.LEVEL1_TYPE -> (holder as Level1ViewHolder).mTitle.text = section.name
            Section.LEVEL2_TYPE -> (holder as Level2ViewHolder).mTitle.text = section.name
            Section.LEVEL3_TYPE -> (holder as Level3ViewHolder).mTitle.text = section.name
            Section.HEADER_TYPE -> (holder as HeaderViewHolder).mTitle.text = section.name
        }
    }


    override fun getItemCount(): Int {
        return mList.size
    }


    override fun getItemViewType(position: Int): Int {
        val section : Section = mList[position]
        return section.type
    }

    /**
     * Only replaces the reference; no notify call is made here, so rows already shown keep their
     * old content until the adapter is told the data changed.
     */
    fun setData(items: List<Section>) {
        this.mList = items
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

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitle: TextView = itemView.findViewById(R.id.headerTextView)
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)
    }


    companion object {
        private const val VIEW_TYPE_LOADING = 11
    }
}
