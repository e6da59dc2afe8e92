/*
 * Lists every cached move grouped by type, as one flat list of strings where a header line
 * precedes each type's move names, with a summary line of type count, move count and last update
 * time. The nested populate reads the repository snapshot, builds the lines, hands them to the
 * adapter and installs a fresh search listener bound to those lines. It runs once when the view is
 * created and again whenever the repository's loading state reports a finish without error while
 * the view is at least started.
 */
package net.priredex.www.priredex.features.teambuilder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import net.priredex.www.priredex.R
import net.priredex.www.priredex.features.teambuilder.data.CachedMove

class CacheTypesFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_cache_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvCount      = view.findViewById<TextView>(R.id.tvCount)
        val searchView   = view.findViewById<SearchView>(R.id.searchView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        // Created empty; the first populate call below fills it.
        val adapter = StringListAdapter(emptyList())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter

        fun populate() {
            val moves  = PrireDexDataRepository.getMoveSnapshot()
            // Types are sorted by name and each group by nameEs; associate keeps that order, so
            // iteration walks the types alphabetically.
            val grouped = moves.groupBy { it.type }.entries
                .sortedBy { it.key }
                .associate { entry -> entry.key to entry.value.sortedBy { it.nameEs } }

            // For type Fuego with 3 moves this yields "── Fuego (3) ──"; the count is always the
            // full group size, also in filtered results.
            fun header(type: String, moveList: List<CachedMove>) = "── $type (${moveList.size}) ──"
            val allLines = mutableListOf<String>()
            grouped.forEach { (type, moveList) ->
                allLines.add(header(type, moveList))
                allLines.addAll(moveList.map { it.nameEs })
            }

            adapter.update(allLines)

            // Counts moves only, not header lines.
            val totalMoves = grouped.values.sumOf { it.size }
            val lastTs = PrireDexDataRepository.getLastUpdate()
            // A zero timestamp means no update has been recorded.
            val tsText = if (lastTs == 0L) "nunca"
                          else SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(lastTs))
            tvCount.text = "${grouped.size} tipos · $totalMoves movimientos · Act: $tsText"

            // The listener is replaced on every populate so that filtering uses the latest
            // allLines, not a stale capture. A query that matches a type keeps its header and all
            // its moves; otherwise only the moves whose names match are kept.
            val queryListener = object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) = false
                override fun onQueryTextChange(newText: String?): Boolean {
                    adapter.update(
                        if (newText.isNullOrBlank()) allLines
                        else grouped.flatMap { (type, moveList) ->
                            if (type.contains(newText, ignoreCase = true))
                                // Only a type match brings its header; moves matched by name alone
                                // appear without one.
                                listOf(header(type, moveList)) + moveList.map { it.nameEs }
                            else moveList.map { it.nameEs }.filter { it.contains(newText, ignoreCase = true) }
                        }
                    )
                    return true
                }
            }
            searchView.setOnQueryTextListener(queryListener)
            // The query still in the search box is applied again to the new lines.
            queryListener.onQueryTextChange(searchView.query.toString())
        }

        // Fills from the snapshot already in memory, without waiting for a loading event.
        populate()

        // Refrescar al terminar la carga sin errores
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and resumes on return, so
            // populate does not run while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PrireDexDataRepository.loadingState.collect { state ->
                    if (state.isFinished && !state.isError) populate()
                }
            }
        }

        searchView.queryHint = "Filtrar movimiento o tipo..."
    }
}
