package net.priredex.www.priredex.features.teambuilder

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable

/**
 * AutoCompleteTextView adapter that queries in-memory wiki data.
 *
 * - [listPage] is the wiki list page whose names are suggested.
 * - Optional [queryPrefix] is prepended to the typed text and passed to
 *   [PrireDexDataRepository.findSimilarNames].
 *
 * Throws if [PrireDexDataRepository] has not been loaded yet.
 */
class WikiAutoCompleteAdapter(
    context: Context,
    private val queryPrefix: String = "",
    private val listPage: String
) : ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line), Filterable {

    /**
     * Replaced as a whole on each non-empty result, never modified in place.
     */
    private var suggestions: List<String> = emptyList()

    override fun getCount() = suggestions.size
    override fun getItem(position: Int) = suggestions[position]

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // Runs on the filter's worker thread, so the exception is raised there rather than on
            // the UI thread.
            if (!PrireDexDataRepository.isLoaded) {
                throw IllegalStateException("PrireDexDataRepository not loaded — init() must be called before using autocomplete")
            }
            // A null or empty constraint leaves count at 0, so publishResults keeps the current
            // suggestions.
            if (!constraint.isNullOrEmpty()) {
                // The prefix is both prepended to the query and passed separately, e.g. prefix
                // "Tipo " with input "fu" searches "Tipo fu".
                val matches = PrireDexDataRepository.findSimilarNames(queryPrefix + constraint, queryPrefix, listPage)
                results.values = matches
                results.count = matches.size
            }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, filterResults: FilterResults?) {
            // Results with no matches are ignored, so the previous list stays showing instead of
            // clearing.
            if (filterResults?.count != null && filterResults.count > 0) {
                // Safe only because performFiltering always stores a List<String> whenever count
                // is positive.
                suggestions = filterResults.values as List<String>
                notifyDataSetChanged()
            }
        }
    }
}
