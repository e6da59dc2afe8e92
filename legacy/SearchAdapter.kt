/*
 * Binds the activity's search list to a RecyclerView, drawing null entries as progress rows and
 * other entries as a title with an optional snippet. A scroll listener added in init calls the
 * registered OnLoadMoreListener once the last visible row comes within four rows of the end. It
 * then sets isLoading, so it does not fire again until setLoaded clears the flag; clearLoaded sets
 * it without a scroll. Tapping a row opens CategoryActivity for titles starting with "Categoría:"
 * and MainActivity for any other title.
 */
package net.priredex.www.priredex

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

class SearchAdapter(private val context: Context, recyclerView: RecyclerView,
                    data: List<SearchResultItem?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data: List<SearchResultItem?>? = emptyList()

    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    private val viewTypeLoading: Int = 1
    private var viewTypeItem: Int = 0
    private var isLoading: Boolean = false
    private var onLoadMoreListener: OnLoadMoreListener? = null
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private val visibleThreshold: Int = 4

    /**
     * Keeps the caller's list itself, not a copy, so its later changes show after a notify call;
     * the scroll listener is added only for a LinearLayoutManager.
     */
    init {
        this.data = data
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
            recyclerView
                    .addOnScrollListener(
                            object : RecyclerView.OnScrollListener() {
                                override fun onScrolled(
                                        recyclerView: RecyclerView,
                                        dx: Int,
                                        dy: Int
                                ) {
                                    super.onScrolled(recyclerView, dx, dy)
                                    totalItemCount =
                                            linearLayoutManager!!.itemCount
                                    lastVisibleItem =
                                            linearLayoutManager.findLastVisibleItemPosition()
                                    // With 20 items and row 16 last visible, 20 <= 16 + 4 fires
                                    // the listener; isLoading is set even when no listener is
                                    // registered.
                                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                                        if (onLoadMoreListener != null) {
                                            onLoadMoreListener!!.onLoadMore()
                                        }
                                        isLoading = true
                                    }
                                }
                            })
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    override fun getItemViewType(position: Int): Int {
        return if (data!![position] == null) {
            viewTypeLoading
        } else viewTypeItem
        // You could as well have more viewTypes depending on your items at that specific position
    }

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == viewTypeItem) {
            val v =
                    LayoutInflater.from(parent.context)
                            .inflate(
                                    R.layout.search_result_layout,
                                    parent,
                                    false
                            )
            MyHolder(v)
        } else {
            val v =
                    LayoutInflater.from(parent.context)
                            .inflate(
                                    R.layout.progressbar,
                                    parent,
                                    false
                            )
            ProgressViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            // Item rows never hold null, since null entries get the progress view type.
            val item = data!![position]!!
            holder.textFishName.text = item.resultName
            // Suggestion rows carry no snippet, so the view is collapsed; recycled holders need
            // visibility set both ways.
            if (item.resultSnippet == null) {
                holder.textFishSnippet.visibility = View.GONE
            } else {
                holder.textFishSnippet.visibility = View.VISIBLE
                holder.textFishSnippet.text = item.resultSnippet
            }
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        lateinit var textFishName:TextView
        lateinit var textFishSnippet:TextView

        init {
            textFishName = itemView.findViewById(R.id.textFishName)
            textFishSnippet = itemView.findViewById(R.id.textFishSnippet)

            itemView.setOnClickListener(this)
        }

        /**
         * The title is read back from the bound TextView rather than from data.
         */
        override fun onClick(view: View) {
            val pageTitle = view.findViewById<TextView>(R.id.textFishName).text.toString()
            val intent: Intent
            if (pageTitle.startsWith("Categoría:")) {
                intent = Intent(context, CategoryActivity::class.java)
                intent.putExtra("category", pageTitle)
            } else {
                intent = Intent(context, MainActivity::class.java)
                // On API 26 and up, CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the
                // task and closes activities above it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("page", pageTitle)
            }
            context.startActivity(intent)
        }
    }

    class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var progressBar:ProgressBar
        init {
            progressBar = v.findViewById(R.id.progressBar1)
        }
    }

    /**
     * Re-arms the scroll trigger once a page may be requested again.
     */
    fun setLoaded() {
        isLoading = false
    }

    fun clearLoaded() {
        isLoading = true
    }
}
