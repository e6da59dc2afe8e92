/*
 * Shows category files as rows with a name and a Glide-loaded image, and treats a null list entry
 * as a progress-bar row. Its load-more logic matches CategoryAdapter. A scroll listener set up at
 * construction calls OnLoadMoreListener once the last visible row is within four of the end, then
 * ignores further scrolls until setLoaded. Tapping a row starts ImageActivity, passing the row's
 * displayed name as the image extra.
 */
package net.priredex.www.priredex

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The list is held by reference, so items the caller appends show up after it notifies the
 * adapter.
 */
class CategoryFilesAdapter internal constructor(private val context: Context, recyclerView: RecyclerView,
                                                private val data: List<CategoryFileItem?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //LOAD MORE
    private val _viewTypeItem = 0
    private val _viewTypeLoading = 1
    // The minimum amount of items to have below your current scroll position before loading more.
    private val visibleThreshold = 4
    private var totalItemCount = 0
    private var lastVisibleItem = 0
    /**
     * True from a fired load-more request until the caller calls setLoaded.
     */
    private var isLoading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null

    // input method
    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    override fun getItemViewType(position: Int): Int {
        // A null entry selects the progress row, matching the null placeholder convention of
        // CategoryAdapter.
        return if (data!![position] == null) _viewTypeLoading else _viewTypeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
 {
        return if (viewType == _viewTypeItem) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.file_layout, parent, false)
            MyHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.progressbar, parent, false)
            ProgressViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            // Holders of this type are created only for non-null entries, so the non-null
            // assertion holds here.
            val item = data!![position]!!
            val imageUrl = item.imageUrl
            val imageName = item.imageName
            holder.imageName.text = imageName
            // fitCenter scales the image to fit inside the ImageView while keeping its aspect
            // ratio.
            Glide.with(context).load(imageUrl).apply(RequestOptions().fitCenter()).into(holder.imageView)
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return if (data != null) data.size else 0
    }

    fun setLoaded() {
        isLoading = false
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var imageView: ImageView = itemView.findViewById(R.id.imageView1)
        var imageName: TextView = itemView.findViewById(R.id.textView1)
        override fun onClick(v: View) {
            // The name is read back from the row's text, so the extra carries the displayed
            // imageName, not the URL.
            val imageTitle = v.findViewById<TextView>(R.id.textView1).text.toString()
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra("image", imageTitle)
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
        // Without a LinearLayoutManager already set on the RecyclerView, no scroll listener is
        // added.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                public override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager!!.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // Example: with 12 items and row 7 last visible, 12 <= 11 fails, while
                    // scrolling to row 8 gives 12 <= 12 and a request fires.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) onLoadMoreListener!!.onLoadMore()
                        isLoading = true
                    }
                }
            })
        }
    }
}
