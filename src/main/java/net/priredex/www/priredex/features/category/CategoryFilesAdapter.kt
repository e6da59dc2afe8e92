/*
 * Shows a list of category files, each row an image loaded with Glide plus its name, and a spinner
 * row wherever the list holds a null entry. The constructor attaches a scroll listener that fires
 * the registered OnLoadMoreListener once the last visible row gets close to the end. isLoading
 * then blocks further calls until setLoaded is called. Tapping a row opens ImageActivity with that
 * row's displayed name.
 */
package net.priredex.www.priredex.features.category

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

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.OnLoadMoreListener
import net.priredex.www.priredex.features.image.ImageActivity

/**
 * recyclerView is used only here to attach the scroll listener; with a layout manager that is not
 * a LinearLayoutManager no listener is added and load-more never fires. data is held by reference,
 * so the caller owns the list and its updates.
 */
class CategoryFilesAdapter(
    private val context: Context,
    recyclerView: RecyclerView,
    // A null entry stands for the loading row
    private val data: List<CategoryFileItem?>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var _viewTypeItem = 0
    private val _viewTypeLoading = 1

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var lastVisibleItem = 0
    private var totalItemCount: Int = 0
    private val visibleThreshold = 4
    private var isLoading: Boolean = false

    init {
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager!!.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // Fires when the total count is at most visibleThreshold past the last visible
                    // position, e.g. 20 items with last visible index 16 gives 20 <= 20 and
                    // triggers, while index 15 does not.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener!!.onLoadMore()
                        }
                        // The flag is set even with no listener registered, so no load can start
                        // until setLoaded clears it.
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
        return if (data!![position] == null) _viewTypeLoading else _viewTypeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == _viewTypeItem) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.category_file_layout, parent, false)
            MyHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.progressbar, parent, false)
            ProgressViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            // Only non-null entries get the item view type, so the non-null assertion holds as
            // long as the list does not change between type lookup and binding.
            val item = data!![position]!!
            holder.imageName.text = item.imageName
            Glide.with(context).load(item.imageUrl).apply(RequestOptions().fitCenter()).into(holder.imageView)
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    fun setLoaded() {
        isLoading = false
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar = itemView.findViewById(R.id.progressBar1)
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var imageView: ImageView = itemView.findViewById(R.id.imageView1)
        var imageName: TextView = itemView.findViewById(R.id.textView1)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The title is read from the bound TextView rather than from data, so it is whatever
            // onBindViewHolder last wrote into this recycled holder.
            val imageTitle = v.findViewById<TextView>(R.id.textView1).text.toString()
            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra("image", imageTitle)
            context.startActivity(intent)
        }
    }
}
