/*
 * Lists category member titles in a RecyclerView and renders any null entry as a progress-bar row.
 * A scroll listener installed at construction asks the registered OnLoadMoreListener for more once
 * the last visible row comes within four of the end. After that it ignores scrolling until the
 * caller invokes setLoaded. Tapping a row opens CategoryActivity for titles starting with
 * "Categoría:" and MainActivity with a page extra otherwise.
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

/**
 * The list reference is kept as given, so entries the caller adds or removes appear once the
 * adapter is notified.
 */
class CategoryAdapter internal constructor(private val context: Context, recyclerView: RecyclerView,
                                           private var data: List<String?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //LOAD MORE
    private val _viewTypeItem = 0
    private val _viewTypeLoading = 1
    // The minimum amount of items to have below your current scroll position before loading more.
    private val visibleThreshold = 4
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    /**
     * Set when a load-more request fires and cleared only by setLoaded, which limits it to one
     * request per batch.
     */
    private var isLoading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    // input method
    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry marks the loading row; with data null this is not reached, because
        // getItemCount then reports zero.
        return if (data!![position] == null) _viewTypeLoading else _viewTypeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
 {
        return if (viewType == _viewTypeItem) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.category_result_layout, parent, false)
            MyHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.progressbar, parent, false)
            ProgressViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            val singleRow = data!![position]
            // The text set here is what onClick reads back to decide where to navigate.
            holder.textFishName.text = singleRow
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return if (data != null) data!!.size else 0
    }

    fun setLoaded() {
        isLoading = false
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var textFishName: TextView = itemView.findViewById(R.id.textFishName)
        override fun onClick(v: View) {
            val pageTitle = v.findViewById<TextView>(R.id.textFishName).text.toString()
            val intent: Intent
            //------------ verificar si categoría:
            if (pageTitle.startsWith("Categoría:")) {
                intent = Intent(context, CategoryActivity::class.java)
                intent.putExtra("category", pageTitle)
            } else {
                intent = Intent(context, MainActivity::class.java)
                // On API 26 and above, clear-top plus single-top bring an existing MainActivity
                // forward to receive the page instead of stacking a new copy.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                intent.putExtra("page", pageTitle)
            }
            context.startActivity(intent)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    internal class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var progressBar: ProgressBar

        init {
            progressBar = v.findViewById(R.id.progressBar1)
        }
    }

    // LOAD MORE
    init {
        // Load-more needs a LinearLayoutManager set before this adapter is built; otherwise no
        // scroll listener is added and onLoadMore never fires.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                public override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager!!.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // Example: with 20 items and row 16 last visible, 20 <= 16 + 4 holds and a
                    // request fires, while at row 15 the check (20 <= 19) fails.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) onLoadMoreListener!!.onLoadMore()
                        // Set after the callback, so further scroll events are ignored until
                        // setLoaded.
                        isLoading = true
                    }
                }
            })
        }
    }
}
