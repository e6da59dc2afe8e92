/*
 * Shows the visited-pages history kept as a Gson JSON list under the "History" key of the private
 * "mypref" preferences, and lets the user erase it. onCreate decodes that list, or starts an empty
 * one, and gives the same list object to HistoryAdapter. Because the adapter holds that object,
 * cleanHistory can clear it in place, notify the adapter, and then write the emptied list back
 * under the same key that HistoryWriter fills.
 */
package net.priredex.www.priredex.features.history

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import java.lang.reflect.Type

class HistoryActivity : BaseActivity() {
    /**
     * Must be changed in place, never reassigned, because the adapter keeps this same reference.
     */
    private var historyList: MutableList<HistoryItem>? = null
    private var sharedPref: SharedPreferences? = null
    private var mAdapter: HistoryAdapter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history_activity)

        sharedPref = this.getSharedPreferences("mypref", Context.MODE_PRIVATE)
        // An empty string means nothing was ever stored, so the else branch starts a new empty
        // list.
        val history = sharedPref!!.getString("History", "")
        var type: Type?

        if (history != "") {
            // Hay historial previo
            val gson = Gson()

            // The TypeToken keeps the generic element type, so Gson builds HistoryItem objects for
            // the list.
            type = object : TypeToken<List<HistoryItem>>() {
            }.type
            historyList = gson.fromJson(history, type)
        } else {
            historyList = ArrayList<HistoryItem>()
        }

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        val mTitle = findViewById<TextView>(R.id.textTitle)
        mTitle.setText(R.string.historial)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(mLayoutManager)
        // also keeps the adapter in mAdapter so the clear action can notify it.
        recyclerView.setAdapter(HistoryAdapter(this, historyList).also { mAdapter = it })
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val id = item.getItemId()

        if (id == R.id.action_clean) {
            cleanHistory()
        }
        // The parent's result is returned even after the clean action has been handled here.
        return super.onOptionsItemSelected(item)
    }

    private fun cleanHistory() {
        MaterialAlertDialogBuilder(this)
                .setTitle("Limpiar historial")
                .setMessage("¿Quieres borrar todo el historial de artículos visitados?")
                .setPositiveButton("Sí") { dialog: DialogInterface?, which: Int ->
                    historyList!!.clear()
                    // Tells the adapter right away that the list it shares is now empty.
                    mAdapter!!.notifyDataSetChanged()
                    // Guarda en preferencias el historial actualizado
                    val editor = sharedPref!!.edit()
                    val gson = Gson()
                    // An empty list serialises to "[]", which is not "", so the next onCreate
                    // parses it back into an empty list.
                    val history = gson.toJson(historyList)
                    editor.putString("History", history)
                    editor.apply()
                }
                .setNegativeButton("No", null)
                .show()
    }
}
