/*
 * Searches the wiki's files as the user types and shows the hits in a grid that loads further
 * pages on demand. Text changes are debounced on a main-looper Handler. Each run then cancels
 * everything on the shared queue, resets the offset and list, and requests the first page. The
 * adapter's load-more callback appends a null placeholder, moves srOffset forward and requests the
 * next page. The response handler removes that placeholder, appends the files, and re-arms
 * hasContinue only when the server reports more. The fields data, query, loadMore, hasContinue and
 * srOffset carry this state between those steps.
 */
package net.priredex.www.priredex.features.search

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
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.OnLoadMoreListener
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.category.CategoryFileItem
import net.priredex.www.priredex.features.category.CategoryFilesAdapter
import org.json.JSONException

/**
 * onQueryTextSubmit returns false, so a submit is left to the SearchView's default handling;
 * searching itself is driven by text changes.
 */
class FileSearchActivity : BaseActivity(), SearchView.OnQueryTextListener {

    private lateinit var fRequestQueue: RequestQueue
    private lateinit var mAdapter: CategoryFilesAdapter
    private lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * A null entry is the placeholder added in onLoadMore and removed when that page's response or
     * error arrives.
     */
    private val data = ArrayList<CategoryFileItem?>()
    /**
     * Holds the newest text, which both the debounced block and onLoadMore read, so each uses what
     * was typed last.
     */
    private var query = "*"
    /**
     * True while a placeholder sits at the end of data.
     */
    private var loadMore = false
    /**
     * Set only after a response containing "continue" and cleared as soon as the next page is
     * requested, so repeated load-more calls cannot request the same page twice.
     */
    private var hasContinue = false
    /**
     * All debounced work goes through this Handler, so removing its callbacks drops any pending
     * search.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * The request sets no gsrlimit, so each page is taken to hold 10 results.
     */
    private var srOffset = 0
    private var searchView: SearchView? = null
    protected var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.search_activity_file)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        // The !! throws if VolleyS.getInstance returns null.
        fRequestQueue = VolleyS.getInstance(applicationContext)!!.requestQueue
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        val pageList = findViewById<RecyclerView>(R.id.pageList)
        pageList.setHasFixedSize(true)
        // The column count is computed once here and is not recomputed while the activity lives.
        pageList.layoutManager = GridLayoutManager(this, spanCount)
        mAdapter = CategoryFilesAdapter(this, pageList, data)
        pageList.adapter = mAdapter
        mAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                if (hasContinue) {
                    loadMore = true
                    data.add(null)
                    mAdapter.notifyItemInserted(data.size - 1)
                    // Successive pages use offsets 0, 10, 20 and so on.
                    srOffset += 10
                    hasContinue = false
                    requestFullSearch(query)
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)
        val menuItem = menu.findItem(R.id.action_search)
        val searchManager =
            this.getSystemService(SEARCH_SERVICE) as SearchManager
        if (menuItem != null) {
            searchView = menuItem.actionView as SearchView?
        }
        searchView?.run {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            // Together with isIconified = false and the unlimited maxWidth, this keeps the search
            // field open across the whole toolbar.
            setIconifiedByDefault(false)
            maxWidth = Int.MAX_VALUE
            isIconified = false
            setOnQueryTextListener(this@FileSearchActivity)
            queryHint = "Buscar archivos"
            // Keeps the keyboard from switching to its full-screen extracted editor, e.g. in
            // landscape.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }
        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Each change cancels the previous pending block, so the search runs 700 ms after the last
     * keystroke.
     */
    override fun onQueryTextChange(newQuery: String): Boolean {
        query = newQuery
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            // The filter accepts every request, so all requests on the shared queue are cancelled,
            // including any in-flight page of the old query.
            fRequestQueue.cancelAll { true }
            loadMore = false
            srOffset = 0
            data.clear()
            mAdapter.notifyDataSetChanged()
            // Cleared text leaves the grid empty and sends no request.
            if (query.isNotEmpty()) {
                mAdapter.setLoaded()
                requestFullSearch(query)
            }
        }, 700)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun requestFullSearch(searchQuery: String) {
        val url = "https://www.fanwiki.example/api.php?action=query" +
                "&format=json" +
                "&prop=imageinfo" +
                "&generator=search" +
                "&iiprop=url" +
                "&iiurlheight=100" +
                "&gsrnamespace=6" +
                "&gsroffset=" + srOffset +
                "&gsrsearch=" + Uri.encode(searchQuery)
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            { response ->
                try {
                    // Removes the placeholder only if onLoadMore added one.
                    if (loadMore and (data.size > 0)) {
                        data.removeAt(data.size - 1)
                        mAdapter.notifyItemRemoved(data.size)
                        loadMore = false
                    }
                    // Without formatversion=2, "pages" is an object keyed by page id, so its keys
                    // are iterated and the grid follows their order.
                    val pages =
                        response.getJSONObject("query").getJSONObject("pages")
                    val iter: Iterator<String> = pages.keys()
                    while (iter.hasNext()) {
                        val pageId = iter.next()
                        val jsonFile = pages.getJSONObject(pageId)
                        val title = jsonFile.getString("title")
                        // A file without an image has no thumbnail and gets no cell.
                        val imageData = jsonFile
                            .optJSONArray("imageinfo")
                            ?.getJSONObject(0) ?: continue
                        val thumbnail = imageData.optString("thumburl", null) ?: continue
                        // For example, "Archivo:Foo.png" is shown as "Foo.png".
                        val cleanedTitle = title.replace("Archivo:", "")
                        data.add(CategoryFileItem(cleanedTitle, thumbnail))
                    }
                    mAdapter.notifyDataSetChanged()
                    // Without "continue", hasContinue stays false, and onLoadMore does nothing
                    // from then on.
                    if (response.has("continue")) {
                        hasContinue = true
                        mAdapter.setLoaded()
                    }
                } catch (ignored: JSONException) {
                }
            },
            {
                // An error also removes the placeholder; hasContinue stays false, so no further
                // page loads until a new search.
                if (loadMore && (data.size > 0)) {
                    data.removeAt(data.size - 1)
                    mAdapter.notifyItemRemoved(data.size)
                    loadMore = false
                }
                Snackbar
                    .make(
                        coordinatorLayout,
                        "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                        Snackbar.LENGTH_LONG,
                    )
                    .show()
            },
        )
        fRequestQueue.add(request)
    }

    private val spanCount: Int
        get() {
            val widthPixels: Int
            val cellWidthDp = 150f
            val cellWidthPixels: Float
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowManager =
                    getSystemService(WindowManager::class.java)
                // On API 30 and above, the width comes from the window bounds; with no
                // WindowManager the grid falls back to one column.
                widthPixels = windowManager?.currentWindowMetrics?.bounds?.width() ?: return 1
                cellWidthPixels = cellWidthDp * Resources.getSystem().displayMetrics.density
            } else {
                val displayMetrics = DisplayMetrics()
                // Older devices read the default display's metrics, and the dp-to-px conversion
                // then uses those metrics.
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                widthPixels = displayMetrics.widthPixels
                cellWidthPixels =
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        cellWidthDp,
                        displayMetrics,
                    )
            }
            // Integer truncation of width over cell width. For example, 1080 px at density 2.625
            // gives 150 dp = 393.75 px, so 1080 / 393.75 = 2.74, which truncates to 2 columns.
            // Widths under one cell still get one column, since GridLayoutManager rejects 0.
            return (widthPixels / cellWidthPixels).toInt().coerceAtLeast(1)
        }
}
