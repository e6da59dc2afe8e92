/*
 * Runs a debounced, chained search against the MediaWiki API at api.php and shows the merged
 * results in a RecyclerView that can page further. After each text change settles for
 * DEBOUNCE_DELAY_MS, queued requests are cancelled, the list is cleared and an opensearch title
 * lookup starts. Its response chains into an intitle search, which falls back to a full-text
 * search only when both stages found nothing. Later full-text pages come from the adapter's
 * load-more callback, which appends a null loading row and advances srOffset. Every stage appends
 * to the shared data list, skips titles already in it, and sets hasContinue and the adapter's
 * loaded state to control when the next page may be fetched.
 */
package net.priredex.www.priredex.features.search

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.OnLoadMoreListener
import net.priredex.www.priredex.core.VolleyS

import org.json.JSONException

class SearchActivity : BaseActivity(), SearchView.OnQueryTextListener {
    
    /**
     * True while a load-more full-text page is in flight; its null loading row then sits at
     * posProgress, and either callback of requestFullSearch removes it.
     */
    private var loadMore = false
    /**
     * Gates onLoadMore: set true when a stage ends with more full-text pages possibly available,
     * and reset to false as soon as one page is requested so repeated scroll callbacks don't start
     * duplicate fetches.
     */
    private var hasContinue = false
    private var posProgress = 0
    private var query: String = "*"
    private lateinit var mAdapter: SearchAdapter
    /**
     * Result rows shared by every request callback; a null entry is a loading row rather than a
     * result.
     */
    private val data = ArrayList<SearchResultItem?>()
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var searchView: SearchView? = null
    /**
     * sroffset for the next full-text page, stepped by RESULTS_PER_PAGE and reset to 0 for each
     * new query.
     */
    private var srOffset = 0
    private var fab: ExtendedFloatingActionButton? = null
    private var fRequestQueue: RequestQueue? = null
    /**
     * Main-looper handler used only for the debounce, so all its pending callbacks can be dropped
     * at once with removeCallbacksAndMessages(null).
     */
    private val mHandler = Handler(Looper.getMainLooper())
    protected var toolbar: Toolbar? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity)
        
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        
        fRequestQueue = VolleyS.getInstance(applicationContext)!!.requestQueue

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        
        fab = findViewById<ExtendedFloatingActionButton>(R.id.fileSearch_fab)
        fab!!.visibility = View.VISIBLE
        fab!!.setOnClickListener {
            val intent = Intent(applicationContext, FileSearchActivity::class.java)
            startActivity(intent)
        }
        
        val recyclerView = findViewById<RecyclerView>(R.id.pageList)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        
        mAdapter = SearchAdapter(this, recyclerView, data)
        recyclerView.adapter = mAdapter

        mAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // An empty query, or a last page without a continuation, skips the fetch.
                if (query.isNotEmpty() && hasContinue) {
                    loadMore = true
                    data.add(null)
                    // The loading row's index is recorded so the full-text callback can remove
                    // exactly that row.
                    posProgress = data.size - 1
                    mAdapter.notifyItemInserted(posProgress)
                    requestFullSearch(query)
                    // srOffset is advanced only after requestFullSearch has built its URL, so this
                    // page uses the old offset; with srOffset 10 the request asks for sroffset=10
                    // and the next load-more asks for 20.
                    srOffset += RESULTS_PER_PAGE
                    hasContinue = false
                }
            }
        })
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            searchView = searchItem.actionView as SearchView?
        }
        
        searchView?.apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            setIconifiedByDefault(false)
            maxWidth = Int.MAX_VALUE
            isIconified = false
            setOnQueryTextListener(this@SearchActivity)
            queryHint = "Buscar en PrireDex"

            // A query passed in the launching intent is shown without submitting and fed straight
            // to onQueryTextChange, so the search starts as if it had been typed.
            val intentQuery = intent.getStringExtra(SearchManager.QUERY)
            if (!intentQuery.isNullOrEmpty()) {
                setQuery(intentQuery, false)
                onQueryTextChange(intentQuery)
            }

            // Keeps the IME from switching to its full-screen extract editor, for example in
            // landscape.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }

        return true
    }
    
    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit to the SearchView's default handling; results already come
        // from text changes.
        return false
    }
    
    override fun onQueryTextChange(newQuery: String): Boolean {
        query = newQuery
        
        // Drops any search still waiting, so only the last change within DEBOUNCE_DELAY_MS runs;
        // typing "ab" and then "abc" 300 ms apart issues one search, for "abc".
        mHandler.removeCallbacksAndMessages(null)
        
        mHandler.postDelayed({
            // Every queued request is cancelled so late responses for an older query can't append
            // rows to the new list.
            fRequestQueue!!.cancelAll { true }
            loadMore = false
            srOffset = 0
            // The size is captured before clear() because notifyItemRangeRemoved needs the count
            // of rows that were there.
            val size = data.size
            data.clear()
            mAdapter.notifyItemRangeRemoved(0, size)
            
            // An empty query leaves the list cleared and sends no request.
            if (query.isNotEmpty()) {
                mAdapter.setLoaded()
                requestOpenSearch(query)
            }
        }, DEBOUNCE_DELAY_MS)
        
        return true
    }
    
    /**
     * Shows a loading row at index 0, then asks opensearch for up to OPENSEARCH_LIMIT titles.
     * Success removes that row, appends the new titles and goes on to requestIntitleSearch even if
     * parsing failed. Failure removes the row, shows a snackbar and marks the adapter loaded,
     * which ends the chain.
     */
    private fun requestOpenSearch(searchQuery: String) {
        data.add(null)
        mAdapter.notifyItemInserted(0)
        mAdapter.clearLoaded()
        
        val url = "https://www.priredex.net/api.php?action=opensearch&limit=$OPENSEARCH_LIMIT&namespace=0&format=json&search=" + Uri.encode(searchQuery)
        
        val requestOpenSearch = JsonArrayRequest(Request.Method.GET, url, null,
            { response ->
            data.removeAt(0)
            mAdapter.notifyItemRemoved(0)
            
            try {
                // An opensearch reply is a JSON array whose element 1 holds the matching titles as
                // plain strings.
                val jsonArray = response.getJSONArray(1)
                val len = jsonArray.length()
                
                // Títulos ya presentes, para no añadir duplicados
                val existingResults = data.mapNotNull { it?.resultName }.toHashSet()
                val newItems = ArrayList<SearchResultItem>()
                
                for (j in 0 until len) {
                    val title = jsonArray.getString(j)
                    if (title !in existingResults) {
                        newItems.add(SearchResultItem(title, null))
                        existingResults.add(title)
                    }
                }
                
                val insertionPos = data.size
                data.addAll(newItems)
                mAdapter.notifyItemRangeInserted(insertionPos, newItems.size) // Inserción en lote
            } catch (e: JSONException) {
                Log.e(TAG, "Error parsing opensearch response", e)
            }
            requestIntitleSearch(searchQuery)
        },
            Response.ErrorListener {
            data.removeAt(0)
            mAdapter.notifyItemRemoved(0)
            Snackbar.make(coordinatorLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet", Snackbar.LENGTH_LONG).show()
            mAdapter.setLoaded()
        })
        
        fRequestQueue!!.add(requestOpenSearch)
    }
    
    /**
     * Fetches up to INTITLE_LIMIT pages whose title matches, leaves out redirects and titles
     * containing "WD:", and appends those not already listed.
     */
    private fun requestIntitleSearch(searchQuery: String) {
        val url = "https://www.priredex.net/api.php?action=query&list=search&srsearch=intitle:" + Uri.encode(searchQuery) + "&srnamespace=0&srlimit=$INTITLE_LIMIT&srprop=redirecttitle&format=json"
        
        val requestIntitle = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
            try {
                val jsonArray = response.getJSONObject("query").getJSONArray("search")
                val len = jsonArray.length()
                
                val existingResults = data.mapNotNull { it?.resultName }.toHashSet()
                val newItems = ArrayList<SearchResultItem>()
                
                for (i in 0 until len) {
                    val pageObj = jsonArray.getJSONObject(i)
                    // Entries that carry redirecttitle were matched through a redirect and are
                    // skipped.
                    if (!pageObj.has("redirecttitle")) {
                        val title = pageObj.getString("title")
                        if (!title.contains("WD:") && title !in existingResults) {
                            newItems.add(SearchResultItem(title, null))
                            existingResults.add(title)
                        }
                    }
                }
                
                val insertionPos = data.size
                data.addAll(newItems)
                if (newItems.isNotEmpty()) {
                    mAdapter.notifyItemRangeInserted(insertionPos, newItems.size)
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Error parsing intitle search response", e)
            }
            
            // Only when opensearch and intitle both found nothing does the chain fetch full-text
            // page 0 right away. Otherwise load-more is enabled, and the first scroll to the end
            // asks for sroffset=0, placing full-text matches below the title matches.
            if (data.isEmpty()) {
                requestFullSearch(query)
                // That is the first full-text page, so load-more goes on from the next one.
                srOffset += RESULTS_PER_PAGE
            } else {
                hasContinue = true
                mAdapter.setLoaded()
            }
        },
            Response.ErrorListener {
            Snackbar.make(coordinatorLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet", Snackbar.LENGTH_LONG).show()
            mAdapter.setLoaded()
        })
        
        fRequestQueue!!.add(requestIntitle)
    }
    
    /**
     * Requests RESULTS_PER_PAGE full-text matches with HTML snippets, starting at srOffset. On
     * success it first removes the load-more row if one is showing, then appends new titles with
     * bolded snippets, and re-enables load-more only when the response has a continue object.
     */
    private fun requestFullSearch(searchQuery: String) {
        val url = "https://www.priredex.net/api.php?action=query&list=search&srlimit=$RESULTS_PER_PAGE&srprop=snippet&format=json&sroffset=$srOffset&srsearch=" + Uri.encode(searchQuery)
        
        val requestFull = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
            try {
                if (loadMore) {
                    data.removeAt(posProgress)
                    mAdapter.notifyItemRemoved(posProgress)
                    loadMore = false
                }
                
                val jsonArray = response.getJSONObject("query").getJSONArray("search")
                val len = jsonArray.length()
                
                // Solo almacenamos los títulos en el Set
                val existingResults = data.mapNotNull { it?.resultName }.toHashSet()
                val newItems = ArrayList<SearchResultItem>()
                
                for (j in 0 until len) {
                    val pageObj = jsonArray.getJSONObject(j)
                    val title = pageObj.getString("title")
                    // Titles already listed by an earlier stage or page are skipped, so a page of
                    // 10 results can add fewer than 10 rows.
                    if (!title.contains("WD:") && title !in existingResults) {
                        // The searchmatch spans are rewritten as <b> tags so that Html.fromHtml
                        // renders the matched words in bold.
                        val snippetHtml = pageObj.getString("snippet")
                            .replace("<span class=\"searchmatch\">", "<b>")
                            .replace("</span>", "</b>")
                        
                        // The Html.fromHtml overload with a mode flag exists from API 24 (N);
                        // older devices use the deprecated one-argument form.
                        val spannedSnippet = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Html.fromHtml(snippetHtml, Html.FROM_HTML_MODE_LEGACY)
                        } else {
                            @Suppress("DEPRECATION")
                            Html.fromHtml(snippetHtml)
                        }
                        
                        newItems.add(SearchResultItem(title, spannedSnippet))
                        existingResults.add(title)
                    }
                }
                
                val insertionPos = data.size
                data.addAll(newItems)
                mAdapter.notifyItemRangeInserted(insertionPos, newItems.size)
                
                // Without continue, hasContinue stays false and the adapter is not marked loaded,
                // so further scrolling fetches nothing more for this query.
                if (response.has("continue")) {
                    hasContinue = true
                    mAdapter.setLoaded()
                }
            } catch (e: JSONException) {
                Log.e(TAG, "Error parsing full search response", e)
            }
        },
            Response.ErrorListener {
            // A failed load-more page takes its loading row with it.
            if (loadMore) {
                data.removeAt(posProgress)
                mAdapter.notifyItemRemoved(posProgress)
                loadMore = false
            }
            Snackbar.make(coordinatorLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet", Snackbar.LENGTH_LONG).show()
        })
        
        fRequestQueue!!.add(requestFull)
    }
    
    override fun onDestroy() {
        mHandler.removeCallbacksAndMessages(null) // Descarta la búsqueda pendiente
        // Cancelling queued requests keeps their callbacks from touching this activity's views
        // after it is destroyed.
        fRequestQueue?.cancelAll { true }
        super.onDestroy()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts like the back button.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        private const val TAG = "SearchActivity"
        /**
         * Serves both as srlimit and as the step for srOffset, so successive pages start at 0, 10,
         * 20.
         */
        private const val RESULTS_PER_PAGE = 10
        private const val OPENSEARCH_LIMIT = 15
        private const val INTITLE_LIMIT = 50
        private const val DEBOUNCE_DELAY_MS = 700L
    }
}
