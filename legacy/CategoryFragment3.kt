/*
 * Shows the files of one category as a grid of thumbnails, fetched ten at a time from the site's
 * api.php query with Volley. onCreateView wires pull to refresh and a search button, then
 * setRecyclerView builds the grid and loads the first page; each later page is requested from the
 * adapter's load-more callback. Each of these entry points resets or extends the shared data list,
 * offset token, prefix and the hasContinue and loadMore flags before calling requestCategory. The
 * response appends items and stores the next token, and requests are tagged with the fragment so a
 * reset can cancel a page still in flight.
 */
package net.priredex.www.priredex

import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException

class CategoryFragment3 : Fragment() {
    private var mAdapter: CategoryFilesAdapter? = null
    /**
     * Items shown by the adapter; a null entry is the bottom progress row added while a next page
     * loads, and it is the last element whenever loadMore is true.
     */
    private var data: ArrayList<CategoryFileItem?>? = null
    private var fRequestQueue: RequestQueue? = null
    private lateinit var swipeLayout: SwipeRefreshLayout
    /**
     * True only after a response carried a continue block and until the next page is requested, so
     * the load-more callback sends at most one request per page.
     */
    private var hasContinue = false
    /**
     * Marks that a null progress row was appended and must be removed when the page answers or
     * fails.
     */
    private var loadMore = false
    /**
     * Continuation token copied from the last response and sent as gcmcontinue on the next
     * request.
     */
    private var offset = ""
    private var view: View? = null
    private var title: String? = null

    /**
     * Sort key prefix from the search dialog; it is sent with every page of the current listing
     * until pull to refresh clears it.
     */
    private var prefix = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_category, container, false)
        // The category is read once here from CategoryActivity, so every request made by this view
        // uses the same title.
        title = CategoryActivity.category
        fRequestQueue = VolleyS.getInstance(requireActivity().applicationContext)!!.requestQueue
        swipeLayout = view.findViewById(R.id.swipeToRefresh)
        swipeLayout.setOnRefreshListener {
            // A page still in flight belongs to the old listing, so it is cancelled, and paging
            // waits for the new first page.
            fRequestQueue!!.cancelAll(this)
            loadMore = false
            hasContinue = false
            offset = ""
            prefix = ""
            data!!.clear()
            mAdapter!!.notifyDataSetChanged()
            requestCategory()
        }

        val fabSearch = view.findViewById<FloatingActionButton>(R.id.fab_search)
        fabSearch.setOnClickListener { showSearchDialog() }

        setRecyclerView(view)
        return view
    }

    private fun showSearchDialog() {
        val context = requireContext()
        val input = EditText(context)
        input.hint = "Escribe el prefijo (ej: F)"
        input.inputType = InputType.TYPE_CLASS_TEXT
        input.setPadding(50, 50, 50, 50)

        MaterialAlertDialogBuilder(context)
            .setTitle("Saltar al Prefijo:")
            .setView(input)
            .setPositiveButton("Buscar") { dialog, _ ->
                prefix = input.text.toString().trim()

                if (prefix.isNotEmpty()) {
                    // Same reset as pull to refresh, except the new prefix is kept so the first
                    // page starts at it.
                    fRequestQueue!!.cancelAll(this)
                    loadMore = false
                    hasContinue = false
                    offset = ""
                    data!!.clear()
                    mAdapter!!.notifyDataSetChanged()
                    requestCategory()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar") { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    private fun setRecyclerView(view: View) {
        data = ArrayList()

        // recycle view
        val mRecyclerView = view.findViewById<RecyclerView>(R.id.pageList)
        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = GridLayoutManager(activity, getSpanCount())

        // adapter
        mAdapter = CategoryFilesAdapter(requireActivity(), mRecyclerView, data)
        mRecyclerView.adapter = mAdapter
        // The first page is requested before the load-more listener is set; the listener can only
        // act once a response has set hasContinue.
        requestCategory()

        // load more listener
        val onLoadMoreListener: OnLoadMoreListener = object : OnLoadMoreListener {
            override fun onLoadMore() {
                if (hasContinue) {
                    loadMore = true
                    // add null , so the adapter will check view_type and show progress
                    // bar at bottom
                    data!!.add(null)
                    mAdapter!!.notifyItemInserted(data!!.size - 1)
                    requestCategory()
                    // Cleared after queueing: Volley delivers the response later on the main
                    // thread, so until then further scroll callbacks request nothing.
                    hasContinue = false
                }
            }
        }
        mAdapter!!.setOnLoadMoreListener(onLoadMoreListener)
    }

    /**
     * Fits as many columns of at least 150 dp as the window width allows. Example: a window 1080
     * px wide at density 2.625 gives a 393.75 px minimum, and 1080 / 393.75 = 2.74, so 2 columns.
     */
    private fun getSpanCount(): Int {
        val minColumnWidthDP = 150f
        val displayWidthInPx: Int?
        val minColumnWidth: Float
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // context is null when the fragment is detached, which leaves the width null.
            val windowMetrics = context?.getSystemService(WindowManager::class.java)?.currentWindowMetrics
            displayWidthInPx = windowMetrics?.bounds?.width()
            val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
            minColumnWidth = (minColumnWidthDP * displayMetrics.density)
        } else {
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayWidthInPx = displayMetrics.widthPixels
            minColumnWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                minColumnWidthDP, displayMetrics
            )
        }
        // window width unknown: fall back to a single column
        if (displayWidthInPx == null) return 1
        // A window narrower than one column still gets one, since GridLayoutManager rejects 0.
        return (displayWidthInPx / minColumnWidth).toInt().coerceAtLeast(1)
    }


    private fun requestCategory() {
        // gcmlimit=10 caps each page at ten category members of type file; iiurlheight asks for
        // thumbnails 100 px high, which come back as thumburl.
        var url = "https://www.priredex.net/api.php?action=query&prop=imageinfo&format=json" + "&iiprop=url&iiurlheight=100" + "&generator=categorymembers&gcmlimit=10" + "&gcmcontinue=" + offset + "&gcmtype=file&gcmtitle=" + Uri.encode(
            title
        )

        if (prefix.isNotEmpty()) {
            // Sorting by sort key lets gcmstartsortkeyprefix start the listing at entries whose
            // key begins with the prefix.
            url += "&gcmsort=sortkey&gcmstartsortkeyprefix=" + Uri.encode(prefix)
        }

        val request = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            try {
                // The progress row is dropped first so new items follow the real ones. Example:
                // ten items plus the null make size 11; index 10 is removed and
                // notifyItemRemoved(10) reports that old position.
                if (loadMore and (data!!.size > 0)) {
                    data!!.removeAt(data!!.size - 1)
                    mAdapter!!.notifyItemRemoved(data!!.size)
                    loadMore = false
                }

                val query = response.getJSONObject("query")
                val pages = query.getJSONObject("pages")
                val keys = pages.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = pages.getJSONObject(key)
                    val fileTitle = value.getString("title")
                    val imageInfo = value.optJSONArray("imageinfo") ?: continue
                    // Only the first imageinfo entry is used; a page without imageinfo or thumburl
                    // is skipped and the rest of the response is still read.
                    val info = imageInfo.optJSONObject(0) ?: continue
                    if (!info.has("thumburl")) continue
                    val thumbUrl = info.getString("thumburl")
                    // The "Archivo:" namespace is stripped so only the file name is shown.
                    data!!.add(CategoryFileItem(fileTitle.replace("Archivo:",""), thumbUrl))
                }

                mAdapter!!.notifyDataSetChanged()
                if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
                // With no continue block the listing is complete: hasContinue stays false and
                // setLoaded is not called, so further scroll callbacks request nothing.
                if (response.has("continue")) {
                    hasContinue = true
                    val jcontinue = response.getJSONObject("continue")
                    offset = jcontinue.getString("gcmcontinue")
                    mAdapter!!.setLoaded()
                }
            } catch (_: JSONException) {
                // A category without files has no "query" block.
                if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
            }
        }, { error ->
            // Any failed load stops the spinner; a failed next page drops its progress row, and
            // pull to refresh starts paging again.
            if (swipeLayout.isRefreshing) swipeLayout.isRefreshing = false
            if (loadMore and (data!!.size > 0)) {
                data!!.removeAt(data!!.size - 1)
                mAdapter!!.notifyItemRemoved(data!!.size)
                loadMore = false
            }
            // Other error types only stop the spinner and remove the progress row, with no
            // message.
            if (error is TimeoutError || error is NoConnectionError) {
                // context is null once the fragment is detached; the Snackbar is then skipped.
                if (context != null) Snackbar.make(
                    swipeLayout,
                    "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        })
        // The tag lets cancelAll(this) in refresh and search drop this request.
        request.setTag(this)
        fRequestQueue!!.add(request)
    }
}
