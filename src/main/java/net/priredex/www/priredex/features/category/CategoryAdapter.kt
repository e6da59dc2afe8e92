/*
 * Lists category entries in a RecyclerView that loads more as you scroll. A null entry in data is
 * drawn as a spinner row, and any other entry as a clickable name. The scroll listener added in
 * init calls the OnLoadMoreListener once the last visible row is within visibleThreshold of the
 * end. It then sets isLoading, which blocks further calls until setLoaded is called. Tapping a
 * name opens CategoryActivity when the text contains "Categoría:", and MainActivity with the text
 * as "page" otherwise.
 */
package net.priredex.www.priredex.features.category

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
import net.priredex.www.priredex.features.main.MainActivity

/**
 * data may be null, and getItemCount then reports 0. The other methods use data!!, which only runs
 * for positions below that count.
 */
class CategoryAdapter(private val context: Context, recyclerView: RecyclerView, private var data: List<String?>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val visibleThreshold = 4 // number of elements left before loading begins
    private var lastVisibleItem = 0
    private var totalItemCount = 0
    private var isLoading = false
    private var onLoadMoreListener: OnLoadMoreListener? = null
    /**
     * View type 1 marks the null placeholder entries and 0 marks real names, as getItemViewType
     * and onCreateViewHolder use them.
     */
    private val _viewTypeLoading = 1
    private var _viewTypeItem = 0
    override fun getItemViewType(position: Int): Int {
        return if (data!![position] == null) {
            _viewTypeLoading
        } else {
            _viewTypeItem
        }
    }

    fun setOnLoadMoreListener(onLoadMoreListener: OnLoadMoreListener?) {
        this.onLoadMoreListener = onLoadMoreListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == _viewTypeItem) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.category_result_layout, parent, false)
            MyHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.progressbar, parent, false)
            ProgressViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            holder.textFishName.text = data!![position]
        } else if (holder is ProgressViewHolder) {
            holder.progressBar.isIndeterminate = true
        }
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    class ProgressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var progressBar: ProgressBar

        init {
            progressBar = itemView.findViewById(R.id.progressBar1)
        }
    }

    /**
     * Re-arms the scroll trigger; until this is called after a load finishes, no further
     * onLoadMore calls are made.
     */
    fun setLoaded() {
        isLoading = false
    }

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var textFishName: TextView

        init {
            textFishName = itemView.findViewById(R.id.textFishName)
            itemView.setOnClickListener(this)
        }

        /**
         * The target is chosen from the row's displayed text. "Categoría:Plantas" opens a new
         * CategoryActivity with that category, and any text without the prefix opens MainActivity
         * on that page.
         */
        override fun onClick(v: View) {
            val mText = v.findViewById<TextView>(R.id.textFishName).text.toString()
            val intent: Intent
            if (mText.contains("Categoría:")) {
                intent = Intent(context, CategoryActivity::class.java)
                intent.putExtra("category", mText)
            } else {
                intent = Intent(context, MainActivity::class.java)
                // On API 26 and later these flags bring an existing MainActivity to the front and
                // hand it the intent, instead of stacking a new one; older versions always start a
                // new instance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                intent.putExtra("page", mText)
            }
            context.startActivity(intent)
        }
    }

    init {
        // The load-more listener is only attached for a LinearLayoutManager; with any other layout
        // manager, scrolling never asks for more.
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager!!.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // With 20 items, a last visible position of 16 gives 20 <= 20 and loads more,
                    // while position 15 gives 20 <= 19 and does nothing.
                    if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener!!.onLoadMore()
                        }
                        // The flag is set even when no listener is registered, so the trigger
                        // stays off until setLoaded.
                        isLoading = true
                    }
                }
            })
        }
    }
}
