/*
 * Feeds search results into a RecyclerView, drawing each SearchResultItem as a title row with an
 * optional snippet, and each null entry as a spinner row. On construction it attaches a scroll
 * listener, but only when the list uses a LinearLayoutManager. When the user nears the end, that
 * listener calls the registered OnLoadMoreListener once and sets isLoading, so no further calls
 * fire. The caller owns the list and must call setLoaded once new results arrive to allow the next
 * page. Tapping a row opens either the category screen or the main page screen for that title.
 */
package net.priredex.www.priredex.features.search

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.OnLoadMoreListener
import net.priredex.www.priredex.features.category.CategoryActivity
import net.priredex.www.priredex.features.main.MainActivity

/**
 * The list is kept by reference, so the caller's later edits show up after the usual notify calls;
 * a null list simply yields zero rows.
 */
class SearchAdapter(private val context: Context, recyclerView: RecyclerView, private var data: MutableList<SearchResultItem?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    private var viewTypeItem = 0
    private val viewTypeLoading = 1
    private var onLoadMoreListener: OnLoadMoreListener? = null
    /**
     * True from the moment a load-more fires until setLoaded is called; while it is true,
     * scrolling never triggers another load.
     */
    private var isLoading = false
    /**
     * Number of rows short of the end at which the next page is requested, e.g. 20 items with the
     * last visible at position 16 gives 20 <= 16 + 4, which triggers.
     */
    private val visibleThreshold = 4
    private var lastVisibleItem = 0
    private var totalItemCount = 0


    /**
     * getItemCount reports 0 for a null list, so RecyclerView asks for no positions and the data!!
     * here is not reached in that case.
     */
    override fun getItemViewType(position: Int): Int {
        // a null entry stands for the loading row
        return if (data!![position] == null) {
            viewTypeLoading
        } else {
            viewTypeItem
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View
        return if (viewType == viewTypeItem) {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.search_result_layout, parent, false)
            MyHolder(itemView)
        } else {
            itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.progressbar, parent, false)
            ProgressViewHolder(itemView)
        }
    }

    /**
     * Recycled holders keep their old state, so the snippet's visibility is set in both branches;
     * without the VISIBLE reset, a row reused after a snippet-less item would stay hidden.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            val currentItem = data!![position]
            // Add the text data to the TextView in each row
            // Only non-null entries get a MyHolder, so the item here is non-null.
            holder.textFishName.text = currentItem!!.resultName
            if (currentItem.resultSnippet == null) {
                holder.textFishSnippet.visibility = View.GONE
            } else {
                holder.textFishSnippet.visibility = View.VISIBLE
                holder.textFishSnippet.text = currentItem.resultSnippet
            }
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    /**
     * Call after the requested page has been added; this re-arms the scroll trigger.
     */
    fun setLoaded() {
        isLoading = false
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    /**
     * Sets the flag without any scroll, so load-more stays blocked until setLoaded is called.
     */
    fun clearLoaded() {
        isLoading = true
    }

    class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var progressBar: ProgressBar =
            v.findViewById(R.id.progressBar1)
    }

    init {
        // load more stuff by pages if possible
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Example: with 30 items and the last visible row at 25, 30 <= 29 is false; at
                    // 26 it becomes 30 <= 30 and a load fires.
                    totalItemCount = linearLayoutManager!!.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    if (!isLoading
                        && totalItemCount <= lastVisibleItem + visibleThreshold
                    ) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener!!.onLoadMore()
                        }
                        // The flag is set even when no listener is registered, so the first
                        // trigger blocks later ones until setLoaded either way.
                        isLoading = true
                    }
                }
            })
        }
    }
    /**
     * Inner, so it can use the adapter's context to start activities from a click.
     */
    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var textFishName: TextView

        var textFishSnippet: TextView

        override fun onClick(view: View) {
            val title = textFishName.text.toString()
            val intent: Intent
            // Titles carrying the category prefix open the category screen with the full title as
            // its extra; any other title opens the main screen as a page.
            if (title.contains("Categoría:")) {
                intent = Intent(context, CategoryActivity::class.java)
                intent.putExtra("category", title)
            } else {
                intent = Intent(context, MainActivity::class.java)
                // On versions before API 26 no flags are added, so each tap pushes a fresh
                // MainActivity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // reuse an existing MainActivity instead of stacking a new one
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                intent.putExtra("page", title)
            }
            context.startActivity(intent)
        } // end onClick

        /**
         * The whole row view is made clickable, not just the title text.
         */
        init {
            textFishName = itemView.findViewById(R.id.textFishName)
            textFishSnippet = itemView.findViewById(R.id.textFishSnippet)
            itemView.setOnClickListener(this)
        }
    } // end of MyHolder
}
