/*
 * Shows each HistoryItem as one row with its title and date. A row shows its date only when it is
 * the first of a run of equal dates, so rows are grouped by day in the order the list holds them.
 * A tap on a row opens MainActivity with that row's title passed in the "page" extra.
 */
package net.priredex.www.priredex.features.history

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.main.MainActivity

class HistoryAdapter(private val context: Context, private val historyList: MutableList<HistoryItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_layout, parent, false)
        return MyHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MyHolder) {
            // This is the activity's own list, so clearing it there and notifying the adapter
            // empties the rows.
            val currentItem = historyList!![position]
            holder.title.text = currentItem.title
            holder.date.text = currentItem.date

            // Only the first item of each day shows its date
            if (position > 0) {
                // For dates A, A, B, rows 0 and 2 show their date and row 1 hides it.
                if (currentItem.date == historyList[position - 1].date) {
                    holder.date.visibility = View.GONE
                } else {
                    // Visibility is set in every branch because a recycled holder may still be
                    // hidden from an earlier row.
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

    private inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var title: TextView
        var date: TextView

        init {
            itemView.setOnClickListener(this)
            title = itemView.findViewById<TextView>(R.id.title)
            date = itemView.findViewById<TextView>(R.id.date)
        }

        override fun onClick(v: View) {
            // The title comes from the tapped row's text, not from the list item.
            val title = v.findViewById<TextView>(R.id.title).getText().toString()
            val intent = Intent(context, MainActivity::class.java)

            // The clear-top and single-top flags are added only from API 26 on; on earlier
            // versions no flags are set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            intent.putExtra("page", title)
            context.startActivity(intent)
        }
    }
}
