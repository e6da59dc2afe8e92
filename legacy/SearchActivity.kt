/*
 * Shows search results for text typed into the toolbar SearchView, fetched from the site's api.php
 * through a Volley queue. Each text change waits 700 ms, then the list is cleared and an
 * opensearch request fills it with plain titles. A null entry in data stands for a progress row,
 * which the adapter draws as a spinner. When the adapter reports a scroll near the end, a
 * full-text search appends up to ten results with snippets from srOffset. hasContinue stops a new
 * page request until a full-search response carries a continue marker.
 */
package net.priredex.www.priredex

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.view.Menu
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException

class SearchActivity : BaseActivity(), SearchView.OnQueryTextListener {
    private lateinit var coordinatorLayout:CoordinatorLayout
    protected var toolbar: Toolbar? = null
    private var searchView: SearchView? = null
    private var fRequestQueue: RequestQueue? = null
    private lateinit var mAdapter:SearchAdapter
    private lateinit var fab:ExtendedFloatingActionButton

    /**
     * SearchAdapter holds this same list, so each change here needs a notify call afterwards; a
     * null element marks a progress row.
     */
    private val data = ArrayList<SearchResultItem?>()
    /**
     * Current search text; replaced on each text change and read again by the delayed task and
     * later page requests.
     */
    private var query = "*"
    /**
     * Offset of the next full-text page; reset to 0 for a new query and raised by 10 after each
     * load-more request.
     */
    private var srOffset = 0
    private var hasContinue = false
    /**
     * True while a load-more progress row sits at posProgress, so whichever listener answers
     * removes it.
     */
    private var loadMore = false
    private var posProgress: Int = 0

    private lateinit  var mHandler:Handler

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context:Context = applicationContext
        mHandler = Handler(Looper.getMainLooper())

        setContentView(R.layout.activity_search)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        fRequestQueue = VolleyS.getInstance(context)!!.requestQueue

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        fab = findViewById(R.id.fileSearch_fab)
        fab.visibility = View.VISIBLE
        fab.setOnClickListener { v ->
            val intent = Intent(context, FileSearchActivity::class.java)
            startActivity(intent)
        }

        val recyclerView = findViewById<RecyclerView>(R.id.pageList)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = SearchAdapter(this, recyclerView, data)
        recyclerView.adapter = mAdapter

        // Called by the adapter near the end of the list; appends a progress row and records its
        // index before requesting the next page.
        mAdapter.setOnLoadMoreListener(object:OnLoadMoreListener {
            override fun onLoadMore() {
                if (query.isNotEmpty() && hasContinue){
                    loadMore = true
                    data.add(null)
                    posProgress = data.size -1

                    // The URL is built with the current offset before the increment below, so
                    // successive load-more calls ask for offsets 0, 10, 20 and so on.
                    requestFullSearch(query)
                    srOffset += 10
                    // Blocks further load-more requests until a full-search response contains
                    // continue.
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
        // Keeps the SearchView expanded at full width, sends text changes to this activity and
        // keeps the keyboard from switching to a fullscreen extract editor.
        searchView?.apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            isIconifiedByDefault = false
            maxWidth = Integer.MAX_VALUE
            isIconified = false
            setOnQueryTextListener(this@SearchActivity)
            queryHint = "Buscar en PrireDex"
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * Returning false leaves submission to SearchView itself; results come from onQueryTextChange
     * instead.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(newQuery: String): Boolean {
        // Offline, the change only shows a Snackbar, and query keeps its previous value.
        if (!DetectConnection.checkInternetConnection(this)) {
            Snackbar.make(coordinatorLayout, "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo", Snackbar.LENGTH_LONG)
                    .show()
        } else {
            query = newQuery
            mHandler.apply {
                // Drops any pending run, so only the last change within 700 ms searches; three
                // letters typed 200 ms apart search once, 700 ms after the third.
                removeCallbacksAndMessages(null)
                postDelayed({
                    // Cancels every request on the queue so late responses from an older query
                    // cannot add rows to the cleared list.
                    fRequestQueue!!.cancelAll(RequestQueue.RequestFilter { true })
                    loadMore = false
                    srOffset = 0
                    data.clear()
                    mAdapter.notifyDataSetChanged()
                    if (query.isNotEmpty()) {
                        mAdapter.setLoaded()
                        requestOpenSearch(query)
                    }
                }, 700)
            }
        }
        return true
    }

    private fun requestFullSearch(searchQuery: String) {
        // Asks for ten results with snippet text starting at srOffset; the query is URL-encoded.
        val url = "https://www.priredex.net/api.php?action=query&list=search&srlimit=10&srprop=snippet&format=json&sroffset=$srOffset&srsearch=" +Uri.encode(searchQuery)

        val mJsonObjRequest = JsonObjectRequest(Request.Method.GET, url, null,
                Response.Listener { response ->
                    try {
                        // Removes the trailing progress row; after removal data.size equals its
                        // old index, so that is the position reported.
                        if (loadMore) {
                            data.removeAt(posProgress)
                            mAdapter.notifyItemRemoved(data.size)
                            loadMore = false
                        }

                        val query = response.getJSONObject("query")
                        val searchResults = query.getJSONArray("search")
                        val len = searchResults.length()

                        for (i in 0 until len) {
                            val pageObj = searchResults.getJSONObject(i)
                            val resultName = pageObj.getString("title")
                            // Search-match spans become bold tags, so matches render bold through
                            // Html.fromHtml.
                            val resultSnippet: String = pageObj.getString("snippet")
                                    .replace("<span class=\"searchmatch\">", "<b>")
                                    .replace("</span>", "</b>")
                            // FROM_HTML_MODE_LEGACY exists from API 24; older devices use the
                            // one-argument form.
                            val resultSnippetSpan: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(resultSnippet, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(resultSnippet)
                            }
                            // Titles containing "WD:" are skipped, and a title the contains check
                            // finds is not added again.
                            if (!resultName.contains("WD:") && !data.contains(SearchResultItem(resultName, null))) {
                                data.add(SearchResultItem(resultName, resultSnippetSpan))
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                        // A continue object re-enables paging both here and in the adapter's
                        // scroll check.
                        if (response.has("continue")) {
                            hasContinue = true
                            mAdapter.setLoaded()
                        }

                    } catch (e: JSONException) {
                    }

                }, Response.ErrorListener { error ->
                    // A failed next page drops its progress row; a new search starts paging again.
                    if (loadMore) {
                        data.removeAt(posProgress)
                        mAdapter.notifyItemRemoved(data.size)
                        loadMore = false
                    }
                    // Only timeouts and missing connections show a message; other errors just end
                    // the request.
                    if (error is TimeoutError || error is NoConnectionError) {
                        Snackbar.make(coordinatorLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet", Snackbar.LENGTH_LONG)
                                .show()
                    }
                })
        fRequestQueue!!.add(mJsonObjRequest)
    }

    private fun requestOpenSearch(searchQuery: String) {
        // A null at index 0 shows a spinner while suggestions load, and clearLoaded stops
        // scrolling from requesting a page meanwhile.
        data.add(null)
        mAdapter.notifyItemInserted(0)
        mAdapter.clearLoaded()

        val url = "https://www.priredex.net/api.php?action=opensearch&limit=15&namespace=0&format=json&search=" + Uri.encode(searchQuery)
        val mJsonArrayRequest = JsonArrayRequest(Request.Method.GET, url, null,
                Response.Listener { response ->
                    data.removeAt(0)
                    // The spinner goes before parsing, so it is removed even when the body cannot
                    // be parsed.
                    mAdapter.notifyItemRemoved(0)
                    mAdapter.setLoaded()
                    try {
                        // The opensearch response is an array whose element at index 1 holds the
                        // matching titles.
                        val pages = response.getJSONArray(1)
                        val len = pages.length()

                        for (i in 0 until len) {
                            val resultName = pages.getString(i)
                            // A title counts as present only when an entry has the same title.
                            if (!data.contains(SearchResultItem(resultName, null)))
                                data.add(SearchResultItem(resultName, null))
                        }
                        mAdapter.notifyDataSetChanged()

                        hasContinue = true
                        // With a single suggestion the full-text search starts at once; one title
                        // leaves data.size at 1, and the request at offset 0 appends up to ten
                        // snippet results.
                        if (data.size == 1)
                            requestFullSearch(query)

                    } catch (e: JSONException) {
                    }

                }, Response.ErrorListener {
                    // A failed suggestion request only removes the spinner.
                    data.removeAt(0)
                    mAdapter.notifyItemRemoved(0)
                })
        fRequestQueue!!.add(mJsonArrayRequest)
    }
}
