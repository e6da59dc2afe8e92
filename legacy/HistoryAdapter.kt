/*
 * Binds history entries to rows in list order and opens an article when a row is tapped. The date
 * label works as a group header: onBindViewHolder shows it only on the first row of a run of equal
 * dates. A tap reads the row's title and starts MainActivity with it as the "page" extra.
 */
package net.priredex.www.priredex

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HistoryAdapter(private val context: Context,
                     private val historyList: List<HistoryItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.history_layout, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            val item: HistoryItem = historyList!![position]
            holder.title.text = item.title
            holder.date.text = item.date
            // Example dates A, A, B give visible, gone, visible; only adjacent equal dates are
            // merged.
            if (position > 0) {
                val itemAbove = historyList[position - 1]
                if (item.date == itemAbove.date) {
                    holder.date.visibility = View.GONE
                } else {
                    // Holders are recycled, so visibility is set in both branches to undo an
                    // earlier GONE.
                    holder.date.visibility = View.VISIBLE
                }
            } else {
                holder.date.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int {
        return historyList!!.size
    }

    /**
     * Declared inner so the click handler can use the adapter's context.
     */
    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var title: TextView = itemView.findViewById(R.id.title)
        var date: TextView = itemView.findViewById(R.id.date)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val text: String = v.findViewById<TextView>(R.id.title).text.toString()
            val intent = Intent(context, MainActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought
                // forward and receives the intent instead of stacking a new copy; these flags are
                // added only on API 26 and up.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            intent.putExtra("page", text)
            context.startActivity(intent)
        }
    }
}
