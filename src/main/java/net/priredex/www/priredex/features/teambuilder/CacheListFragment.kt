/*
 * Shows a searchable, counted list of text lines that a subclass supplies through loadItems and
 * labels through countLabel. The unfiltered list is kept in allItems. Each query change filters it
 * by case-insensitive substring and passes the result to the adapter. The count line then shows
 * either the subclass label or a "filtered de total" figure. While the view is started, the
 * fragment collects the repository's loading state, and each finished, error-free state reloads
 * allItems and reapplies the current query.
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
import kotlinx.coroutines.launch
import net.priredex.www.priredex.R

abstract class CacheListFragment : Fragment() {

    abstract fun loadItems(): List<String>
    abstract fun countLabel(count: Int): String

    /**
     * Every filter starts from this full list, never from the previous filtered result.
     */
    private var allItems: List<String> = emptyList()
    private lateinit var adapter: StringListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_cache_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvCount    = view.findViewById<TextView>(R.id.tvCount)
        val searchView = view.findViewById<SearchView>(R.id.searchView)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)

        adapter = StringListAdapter(emptyList())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter

        // The first list is whatever loadItems returns now, possibly before any load has finished;
        // the collector below replaces it later.
        allItems = loadItems()
        adapter.update(allItems)
        tvCount.text = countLabel(allItems.size)

        val queryListener = object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(query: String?): Boolean {
                // A null, empty or whitespace-only query shows every item.
                val filtered = if (query.isNullOrBlank()) allItems
                               else allItems.filter { it.contains(query, ignoreCase = true) }
                adapter.update(filtered)
                // For example, a query matching 3 of 120 items shows "3 de 120", while a blank
                // query shows the subclass label for 120.
                tvCount.text = if (query.isNullOrBlank()) countLabel(allItems.size)
                               else "${filtered.size} de ${allItems.size}"
                return true
            }
        }

        // Collection is tied to the view's lifecycle, so it ends when the view is destroyed even
        // if the fragment instance survives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                PrireDexDataRepository.loadingState.collect { state ->
                    if (state.isFinished && !state.isError) {
                        // The query still in the search box is applied again to the new items.
                        allItems = loadItems()
                        queryListener.onQueryTextChange(searchView.query.toString())
                    }
                }
            }
        }

        searchView.setOnQueryTextListener(queryListener)
    }
}
