/*
 * Runs a live search for files on the wiki's MediaWiki api.php and shows the hits as a grid of
 * thumbnails. Each text change in the SearchView is debounced for 700 ms through mHandler. The
 * delayed step cancels queued requests, clears data and calls requestFullSearch, whose Volley
 * callbacks append CategoryFileItem rows and notify mAdapter. Paging runs on shared state. A
 * response with a continue object sets hasContinue. The adapter's load-more callback then adds a
 * null progress row, advances srOffset by 10 and searches again, and loadMore tells the callbacks
 * to drop that row first.
 */
package net.priredex.www.priredex

import android.app.SearchManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Menu
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnQueryTextListener itself, so the SearchView set up in onCreateOptionsMenu reports
 * text changes straight to this activity.
 */
open class FileSearchActivity : BaseActivity(), SearchView.OnQueryTextListener {
    protected var toolbar: Toolbar? = null
    // A request queue to run a request asynchronously
    private var fRequestQueue: RequestQueue? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private var searchView: SearchView? = null
    private var mAdapter: CategoryFilesAdapter? = null
    /**
     * Backing list shared by reference with CategoryFilesAdapter; a null entry is the progress row
     * appended at the end while the next page loads.
     */
    private val data: MutableList<CategoryFileItem?> = ArrayList()
    /**
     * Latest search text. onQueryTextChange overwrites it before the delayed search runs, so the
     * debounced search and later pages use the newest text rather than the text at posting time.
     */
    private var query: String = "*"
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Set by a response that has a continue object, and cleared as soon as the next page is
     * requested, so repeated scroll callbacks send each page once.
     */
    private var hasContinue = false
    private var loadMore = false
    /**
     * Sent as gsroffset: 0 for a new search, then 10, 20 and so on for each page loaded.
     */
    private var srOffset = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_search)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        fRequestQueue = VolleyS.getInstance(applicationContext)!!.requestQueue
        //Settings the toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        if (this@FileSearchActivity.supportActionBar !== null) {
            this@FileSearchActivity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            this@FileSearchActivity.supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        val recyclerFiles = findViewById<RecyclerView>(R.id.pageList)
        recyclerFiles.setHasFixedSize(true)
        // The column count is read once here, from the window width at creation.
        recyclerFiles.layoutManager = GridLayoutManager(this@FileSearchActivity, spanCount)
        mAdapter = CategoryFilesAdapter(this@FileSearchActivity, recyclerFiles, data)
        recyclerFiles.adapter = mAdapter
        // The progress row is appended before the request so the user sees it while the page
        // loads.
        mAdapter!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                if (hasContinue) {
                    loadMore = true
                    data.add(null)
                    mAdapter!!.notifyItemInserted(data.size - 1)
                    srOffset += 10
                    hasContinue = false
                    requestFullSearch(query)
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        if (searchItem != null) {
            // If the item has no action view the cast gives null, and all SearchView setup below
            // is skipped.
            searchView = searchItem.actionView as SearchView?
        }
        if (searchView != null) {
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // These settings keep the field expanded to full width instead of collapsing it to an
            // icon.
            searchView!!.setIconifiedByDefault(false)
            searchView!!.maxWidth = Int.MAX_VALUE
            searchView!!.isIconified = false
            searchView!!.setOnQueryTextListener(this)
            searchView!!.queryHint = "Buscar archivos"
            val options = searchView!!.imeOptions
            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen edit box, so
            // the results stay visible while typing.
            searchView!!.imeOptions = options or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves submit to the SearchView's default handling; results come from
        // text changes alone.
        return false
    }

    override fun onQueryTextChange(newQuery: String): Boolean {
        // When offline, the text is not stored and no search is scheduled; only the Snackbar
        // appears.
        val connection = DetectConnection.checkInternetConnection(this@FileSearchActivity)
        if (connection) {
            query = newQuery
            // Drops any search still waiting, so typing three letters quickly sends one request
            // 700 ms after the last key, not three.
            mHandler.removeCallbacksAndMessages(null)
            mHandler.postDelayed({
                // The filter accepts every request, so pending responses for an older query or
                // page are cancelled and can't append to the new list.
                fRequestQueue!!.cancelAll { true }
                //Clean data and adapter to receive a new search result
                loadMore = false
                srOffset = 0
                // The list is cleared even for an empty query, so erasing the text empties the
                // grid without sending a request.
                data.clear()
                mAdapter!!.notifyDataSetChanged()
                if (query.isNotEmpty()) {
                    mAdapter!!.setLoaded()
                    requestFullSearch(query)
                }
            }, 700)
        } else {
            Snackbar.make(coordinatorLayout,
                    "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo",
                    Snackbar.LENGTH_LONG).show()
        }
        return true
    }

    /**
     * Searches the wiki's files matching the query, starting at the current offset.
     */
    private fun requestFullSearch(searchQuery: String) {
        // generator=search in namespace 6 returns file pages, each with imageinfo holding a
        // thumburl scaled to 100 px height. Uri.encode percent-encodes the query so spaces or &
        // cannot break the parameters.
        val url = ("https://www.priredex.net/api.php?action=query&format=json&prop=imageinfo"
                + "&generator=search&iiprop=url&iiurlheight=100&gsrnamespace=6&gsroffset="
                + srOffset + "&gsrsearch=" + Uri.encode(searchQuery))
        // Formulate the request and handle the response.
        val request: Request<*> = JsonObjectRequest(Request.Method.GET, url, null,
                { response: JSONObject ->
                    try {
                        // The progress row is removed before results are added so it never sits in
                        // the middle; after removeAt, data.size equals the removed index.
                        if (loadMore and (data.size > 0)) {
                            // Remove loading item
                            data.removeAt(data.size - 1)
                            mAdapter!!.notifyItemRemoved(data.size)
                            loadMore = false
                        }
                        // A response without a query object (no hits) throws JSONException here,
                        // which is caught below, so the list and hasContinue stay as they were.
                        val jsonQuery = response.getJSONObject("query")
                        val jsonPages = jsonQuery.getJSONObject("pages")
                        // Pages come as an object keyed by page id, and rows are appended in the
                        // order its keys are yielded.
                        val pagesKeys = jsonPages.keys()
                        while (pagesKeys.hasNext()) {
                            val currentPageKey = pagesKeys.next()
                            val currentPage = jsonPages.getJSONObject(currentPageKey)
                            val fileTitle = currentPage.getString("title")
                            // A file without imageinfo or thumburl is skipped, and the rest of the
                            // page is still read.
                            val jsonFileInfo = currentPage.optJSONArray("imageinfo") ?: continue
                            val fileInfo = jsonFileInfo.optJSONObject(0) ?: continue
                            if (!fileInfo.has("thumburl")) continue
                            val fileThumbUrl = fileInfo.getString("thumburl")
                            // The namespace prefix is stripped, so "Archivo:Mapa.png" is shown as
                            // "Mapa.png".
                            data.add(CategoryFileItem(fileTitle.replace("Archivo:", ""), fileThumbUrl))
                        }
                        // Notify the adapter
                        mAdapter!!.notifyDataSetChanged()
                        // Without continue, hasContinue stays false, so later load-more callbacks
                        // do nothing and the list ends here.
                        if (response.has("continue")) {
                            hasContinue = true
                            mAdapter!!.setLoaded()
                        }
                    } catch (e: JSONException) {
                    }
                }
        ) { error: VolleyError ->
            // A failed next page drops its progress row; a new search starts paging again.
            if (loadMore and (data.size > 0)) {
                data.removeAt(data.size - 1)
                mAdapter!!.notifyItemRemoved(data.size)
                loadMore = false
            }
            if (error is TimeoutError || error is NoConnectionError) {
                // Timeouts and an unreachable server are reported to the user; other errors, and
                // malformed JSON above, show no message.
                Snackbar.make(coordinatorLayout, "No se puede acceder al servidor. " +
                        "Comprueba tu conexión a Internet", Snackbar.LENGTH_LONG).show()
            }
        }
        // Add the request to the RequestQueue.
        fRequestQueue!!.add(request)
    }

    // Number of 150dp-wide columns that fit in the window width
    private val spanCount: Int
        get() {
            val displayMetrics: DisplayMetrics
            val cellWidthPixels: Float
            val displayWidth: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val mWindowManager = this.getSystemService(WindowManager::class.java)
                // If the WindowManager or its window metrics are unavailable, the grid falls back
                // to one column.
                displayWidth = mWindowManager?.currentWindowMetrics?.bounds?.width() ?: return 1
                // On API 30 and up the width comes from the window bounds, and the density comes
                // from the system resources.
                displayMetrics = Resources.getSystem().displayMetrics
                cellWidthPixels = displayMetrics.density * 150F
            } else {
                displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                displayWidth = displayMetrics.widthPixels
                cellWidthPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150F, displayMetrics)
            }
            // Truncated, so a 1080 px wide window at density 3 (450 px per column) gives 2
            // columns; a window narrower than 150dp still gets one, since GridLayoutManager
            // rejects 0.
            return (displayWidth / cellWidthPixels).toInt().coerceAtLeast(1)
        }
}
