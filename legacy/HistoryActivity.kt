/*
 * Shows the visited articles stored as a JSON array under "History" in the "mypref" preferences,
 * and lets the user erase them. onCreate parses that string with Gson into historyList and passes
 * the same list to HistoryAdapter. After the user confirms, cleanHistory clears that list,
 * refreshes the adapter and writes the empty list back.
 */
package net.priredex.www.priredex

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class HistoryActivity : BaseActivity() {
    private var sharedPref: SharedPreferences? = null
    private var historyList: MutableList<HistoryItem>? = null
    private var mAdapter: HistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        sharedPref = this@HistoryActivity.getSharedPreferences("mypref", Context.MODE_PRIVATE)
        val history = sharedPref!!.getString("History", "")
        // An empty default means nothing has been saved yet, which yields a new empty list instead
        // of parsing.
        historyList = if (history !== "") {
            val gson = Gson()
            // The anonymous TypeToken keeps the generic element type at runtime, so Gson builds
            // HistoryItem objects.
            val type = object : TypeToken<List<HistoryItem?>?>() {}.type
            gson.fromJson(history, type)
        } else ArrayList()
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<TextView>(R.id.textTitle).setText(R.string.historial)
        if (this@HistoryActivity.supportActionBar !== null) {
            this@HistoryActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            this@HistoryActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        val recyclerView: RecyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.setLayoutManager(LinearLayoutManager(this@HistoryActivity))
        // The adapter keeps this same list reference, so clearing historyList in cleanHistory is
        // what empties the screen.
        mAdapter = HistoryAdapter(this@HistoryActivity, historyList)
        recyclerView.setAdapter(mAdapter)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_clean) {
            cleanHistory()
        }
        // Other items, such as home, still go to the superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun cleanHistory() {
        MaterialAlertDialogBuilder(this)
                .setTitle("Limpiar historial")
                .setMessage("¿Quieres borrar todo el historial de artículos visitados?")
                .setPositiveButton("Sí") { _: DialogInterface?, _: Int ->
                    historyList!!.clear()
                    // The refresh must follow the clear because the adapter reads the list
                    // directly.
                    mAdapter!!.notifyDataSetChanged()
                    val editor = sharedPref!!.edit()
                    // Gson writes the empty list as "[]", so the next onCreate parses it to an
                    // empty list.
                    editor.putString("History", Gson().toJson(historyList))
                    editor.apply()
                }
                .setNegativeButton("No", null)
                .show()
    }
}
