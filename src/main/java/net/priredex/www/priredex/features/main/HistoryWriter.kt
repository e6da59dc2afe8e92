package net.priredex.www.priredex.features.main

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import net.priredex.www.priredex.features.history.HistoryItem
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adds visited pages to the same "mypref"/"History" JSON list read by HistoryActivity.
 */
class HistoryWriter(private val context: Context) {
    fun record(title: String) {
        // Runs on a new thread each call; each reads and writes the whole list, so the threads
        // take turns and none overwrites another's entry.
        val addPage = Thread(Runnable { synchronized(HistoryWriter::class.java) {
            val gson = Gson()
            val sharedPreferences = context.getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val history = sharedPreferences.getString("History", "").toString()

            // History: Block of code for add a visited page to history list
            var historyList: MutableList<HistoryItem>
            val type: Type?

            if (history.length > 0) {
                // Hay historial previo
                type = object : TypeToken<MutableList<HistoryItem?>?>() {
                }.type
                val localList: MutableList<HistoryItem?> = gson.fromJson(history, type)
                // Entries that came back from the JSON as null are dropped.
                historyList = localList.filterNotNull().toMutableList() // Para eliminar posibles items null
            } else {
                // history está vacío. Esto ocurre cuando no hay historial previo al abrir la app
                historyList = ArrayList<HistoryItem>()
            }

            // myDateFormat es el formato de la fecha conforme se mostrará al usuario
            val locale = Locale("es", "ES")
            // Spanish long date such as "lunes, 3 de junio de 2024"; HistoryAdapter compares these
            // strings to group rows by day.
            val myDateFormat = SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", locale)
            val curDate = myDateFormat.format(Date())

            // Caps the list at 100 before adding, dropping the oldest entry at the end.
            if (historyList.size == 100) {
                historyList.removeAt(historyList.size - 1)
            }

            // Sitúa la nueva página abierta en la lista
            historyList.add(0, HistoryItem(title, curDate))

            // Cuando hay más de un item, comprueba si hay elementos repetidos en la lista
            if (historyList.size > 1) {
                // Removes only the first older entry with the same title, so a page appears once
                // and moves to the top.
                for (i in 1..<historyList.size) {
                    if (historyList[i].title == title) {
                        historyList.removeAt(i)
                        break
                    }
                }
            }

            // History: End block

            // Guarda en preferencias el historial actualizado
            val editor = sharedPreferences.edit()
            val newHistory = gson.toJson(historyList)
            editor.putString("History", newHistory)
            editor.apply()
        } })

        addPage.start()
    }
}
