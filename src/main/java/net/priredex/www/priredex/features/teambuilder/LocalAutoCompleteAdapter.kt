package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import java.text.Normalizer

/** Normaliza eliminando diacríticas (tildes, etc.) y convirtiendo a minúsculas. */
internal fun String.normalize(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .lowercase()

/**
 * Autocompletado con coincidencia de prefijo.
 * Los resultados que empiezan por lo que escribe el usuario aparecen primero,
 * seguidos de coincidencias por contenido.
 * Admite alias: cada entrada del mapa "aliasNorm → nombreReal" permite que el
 * usuario busque tanto por el nombre principal como por el alias.
 */
class LocalAutoCompleteAdapter(
    context: Context,
    private val dataProvider: () -> List<String>,
    private val aliasProvider: (() -> Map<String, String>)? = null
) : ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line), Filterable {

    // These are the filtered results shown in the dropdown; the base ArrayAdapter list is never
    // filled.
    private var suggestions: List<String> = emptyList()

    override fun getCount() = suggestions.size
    override fun getItem(position: Int): String? = suggestions[position]

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // Queries shorter than 2 characters return no suggestions.
            if (constraint != null && constraint.length >= 2) {
                val query          = constraint.toString().normalize()
                val originalList   = dataProvider()
                // aliasNorm → nombreReal
                val aliasMap       = aliasProvider?.invoke() ?: emptyMap()

                val startsWith  = mutableListOf<String>()
                val contains    = mutableListOf<String>()
                // This holds real names already represented, so an alias is skipped when its
                // target has matched.
                val yaAñadidos  = mutableSetOf<String>()

                // Primero: nombres reales
                for (item in originalList) {
                    val itemNorm = item.normalize()
                    when {
                        itemNorm.startsWith(query) -> { startsWith.add(item); yaAñadidos.add(item) }
                        itemNorm.contains(query)   -> { contains.add(item);   yaAñadidos.add(item) }
                    }
                }

                // Luego: alias (sin duplicar si el nombre real ya apareció)
                for ((aliasNorm, realName) in aliasMap) {
                    // An alias whose real name already matched adds nothing, so "pika" listed with
                    // its alias does not appear twice.
                    if (realName in yaAñadidos) continue
                    // Keys are normalized again, so the map may hold accented or mixed-case
                    // aliases.
                    val aliasKey = aliasNorm.normalize()
                    when {
                        // The alias text itself is shown, not the real name, so callers must map a
                        // picked alias back.
                        aliasKey.startsWith(query) -> { startsWith.add(aliasNorm); yaAñadidos.add(realName) }
                        aliasKey.contains(query)   -> { contains.add(aliasNorm);   yaAñadidos.add(realName) }
                    }
                }

                // Prefix matches always come before contains matches, and the list is capped at 10
                // entries.
                val finalFiltered = (startsWith + contains).take(10)
                results.values = finalFiltered
                results.count  = finalFiltered.size
            } else {
                results.values = emptyList<String>()
                results.count  = 0
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            suggestions = (results?.values as? List<String>) ?: emptyList()
            // An empty result invalidates the data so the dropdown closes instead of showing stale
            // rows.
            if (suggestions.isNotEmpty()) notifyDataSetChanged() else notifyDataSetInvalidated()
        }
    }
}
