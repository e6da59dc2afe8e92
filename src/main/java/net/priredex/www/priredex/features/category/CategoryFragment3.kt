/*
 * Shows the image files of the category named in CategoryActivity.category as a grid, fetched ten
 * at a time as JSON through the shared Volley queue. requestCategory builds the query from offset,
 * the continuation token, and prefix; its response handler appends items to data, stores the next
 * token and sets hasContinue. The adapter's load-more callback then adds a null placeholder and
 * fetches the next page. Pull-to-refresh and the search dialog both cancel this fragment's pending
 * requests and reset offset, flags and list before reloading. data and mAdapter are shared by all
 * these paths and exist only once setRecyclerView has run.
 */
package net.priredex.www.priredex.features.category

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

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.OnLoadMoreListener
import net.priredex.www.priredex.core.VolleyS

import org.json.JSONException

class CategoryFragment3 : Fragment() {

    /**
     * Requests are tagged with this fragment, so cancelAll(this) drops only its own pending pages.
     */
    private var fRequestQueue: RequestQueue? = null
    /**
     * Backs the adapter; while loadMore is true its last element is a null loading placeholder,
     * which is why it is cast to a list of nullable items.
     */
    private var data: MutableList<CategoryFileItem>? = null
    private lateinit var view: View
    private var mAdapter: CategoryFilesAdapter? = null
    private lateinit var swipeLayout: SwipeRefreshLayout
    private var title: String? = null

    /**
     * Continuation token from the last response; empty asks for the first page.
     */
    private var offset = ""
    private var prefix = "" // Para la búsqueda

    /**
     * True only while the null placeholder sits at the end of data; both the success and error
     * handlers remove it only when this is set.
     */
    private var loadMore = false
    /**
     * Set by a response that carried "continue" and cleared once the next page is requested, so
     * repeated load-more callbacks send no duplicate request.
     */
    private var hasContinue = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.category_fragment, container, false)
        // Read once at creation and sent URL-encoded as the category title.
        title = CategoryActivity.category

        // get reference to the default RequestQueue
        val context = requireActivity().applicationContext
        val volleyInstance = VolleyS.getInstance(context)
        // Throws if VolleyS returns no instance.
        fRequestQueue = volleyInstance!!.requestQueue

        swipeLayout = view.findViewById(R.id.swipeToRefresh)
        swipeLayout.setOnRefreshListener {
            // Pull-to-refresh drops both the continuation offset and any search prefix, reloading
            // the category from the start; a page still loading is cancelled, so it can't land in
            // the new list.
            offset = ""
            prefix = ""
            fRequestQueue!!.cancelAll(this)
            loadMore = false
            hasContinue = false
            data!!.clear()
            mAdapter!!.notifyDataSetChanged()
            requestCategory()
        }

        // Lógica del botón FAB
        val fabSearch = view.findViewById<FloatingActionButton>(R.id.fab_search)
        fabSearch.setOnClickListener {
            showSearchDialog()
        }

        setRecyclerView(view)
        return view
    }

    // Función para mostrar el popup de búsqueda
    private fun showSearchDialog() {
        val context = requireContext()
        val input = EditText(context).apply {
            hint = "Escribe el prefijo (ej: F)"
            inputType = InputType.TYPE_CLASS_TEXT
            setPadding(50, 50, 50, 50)
        }

        MaterialAlertDialogBuilder(context)
            .setTitle("Saltar al Prefijo:")
            .setView(input)
            .setPositiveButton("Buscar") { dialog, _ ->
                val searchQuery = input.text.toString().trim()
                // Stored even when blank, which clears an earlier prefix for later page loads, but
                // only a non-empty query resets the list and reloads.
                prefix = searchQuery
                if (searchQuery.isNotEmpty()) {
                    offset = ""
                    fRequestQueue!!.cancelAll(this)
                    loadMore = false
                    hasContinue = false
                    data!!.clear()
                    mAdapter!!.notifyDataSetChanged()
                    requestCategory()
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancelar") { dialog, _ -> dialog.cancel() }
            .show()
    }

    @Suppress("DEPRECATION")
    private fun setRecyclerView(view: View) {
        // The list must exist before the adapter and the first request, since the response handler
        // appends to it.
        data = ArrayList()
        val mRecyclerView = view.findViewById<RecyclerView>(R.id.pageList)
        mRecyclerView.setHasFixedSize(true)
        // setup our adapter

        mRecyclerView.layoutManager = GridLayoutManager(activity, getSpanCount())

        mAdapter = CategoryFilesAdapter(requireActivity(), mRecyclerView, data)
        mRecyclerView.adapter = mAdapter

        // The first page is requested before the load-more listener is attached.
        requestCategory()

        mAdapter!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                if (hasContinue) {
                    loadMore = true
                    // Elemento nulo como indicador de carga
                    (data as ArrayList<CategoryFileItem?>).add(null)
                    mAdapter!!.notifyItemInserted((data as ArrayList<CategoryFileItem?>).size - 1)

                    requestCategory()
                    // Cleared after queuing; the next response sets it again only if yet another
                    // page exists.
                    hasContinue = false
                }
            }
        })
    }

    // Esto es para que la página se adecue a cualquier tamaño, en vez de
    // mostrarnos una página diseñada específicamente para las medidas de
    // mi teléfono

    private fun getSpanCount(): Int {
        var widthPixels: Int = 0
        var desiredPixelWidth: Float = 0F

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = context?.getSystemService(WindowManager::class.java)?.currentWindowMetrics
            // Falls back to one column when the fragment has no context or the window metrics are
            // unavailable.
            widthPixels = metrics?.bounds?.width() ?: return 1
            val currentDensity = Resources.getSystem().displayMetrics.density
            // Density comes from the system resources rather than the activity's, matching the
            // 150dp width used below Android R.
            desiredPixelWidth = 150f * currentDensity

        } else {
            val displayMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            widthPixels = displayMetrics.widthPixels
            desiredPixelWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                150F,
                displayMetrics
            );
        }

        // Column count is the window width divided by 150dp; a 1080px-wide window at density 3.0
        // gives 1080 / 450 = 2.4, so 2 columns. A window narrower than 150dp still gets one,
        // since GridLayoutManager rejects 0.
        return (widthPixels / desiredPixelWidth).toInt().coerceAtLeast(1)
    }

    private fun requestCategory() {
        // Ten members per page; an empty offset gives an empty continuation parameter and so the
        // first page.
        val baseUrl = "https://www.priredex.net/api.php?action=query&prop=imageinfo&format=json" +
                "&iiprop=url&iiurlheight=100&generator=categorymembers&gcmlimit=10" +
                "&gcmcontinue=$offset&gcmtype=file&gcmtitle=${Uri.encode(title)}"

        // Construcción de la URL añadiendo el parámetro de prefijo
        val requestUrl = if (prefix.isNotEmpty()) {
            "$baseUrl&gcmsort=sortkey&gcmstartsortkeyprefix=${Uri.encode(prefix)}"
        } else {
            baseUrl
        }

        // Request a JSON response from the provided URL.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, requestUrl, null,
            { response ->
                try {
                    // The placeholder is removed before new items are added, so the removed
                    // element is the null; after removal, size equals its old index, which is the
                    // position reported.
                    if (loadMore and (data!!.size > 0)) {
                        data!!.removeAt(data!!.size - 1)
                        mAdapter!!.notifyItemRemoved(data!!.size)
                        loadMore = false
                    }

                    val pages = response.getJSONObject("query").getJSONObject("pages")

                    for (pageId in pages.keys()) {
                        val page = pages.getJSONObject(pageId)
                        val title = page.getString("title")

                        // A file without an image has no thumbnail and gets no cell.
                        val imageinfo = page.optJSONArray("imageinfo") ?: continue
                        // A missing thumbnail URL yields null from optString and also skips the
                        // item.
                        val thumbUrl = imageinfo.getJSONObject(0).optString("thumburl", null) ?: continue

                        // Quitar el prefijo "Archivo:" si aparece, opcional
                        val cleanTitle = title.replace("Archivo:", "")

                        data!!.add(CategoryFileItem(cleanTitle, thumbUrl))
                    }

                    mAdapter!!.notifyDataSetChanged()

                    if (swipeLayout.isRefreshing)
                        swipeLayout.isRefreshing = false

                    // A response without "continue" leaves hasContinue false, so the last page
                    // stops further loading.
                    if (response.has("continue")) {
                        hasContinue = true
                        offset = response.getJSONObject("continue").getString("gcmcontinue")
                        mAdapter!!.setLoaded()
                    }
                } catch (e: JSONException) {
                    // On malformed JSON the items parsed so far stay, and hasContinue stays false,
                    // so paging stops until a refresh or search.
                    swipeLayout.isRefreshing = false
                }
            },
            {
                // Here handle the errors. A failed page takes its loading placeholder with it.
                if (loadMore and (data!!.size > 0)) {
                    data!!.removeAt(data!!.size - 1)
                    mAdapter!!.notifyItemRemoved(data!!.size)
                    loadMore = false
                }

                if (swipeLayout.isRefreshing)
                    swipeLayout.isRefreshing = false

                // context is null once the fragment is detached; the Snackbar is then skipped.
                if (context != null) {
                    val snackbar = Snackbar
                        .make(
                            swipeLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                            Snackbar.LENGTH_LONG
                        )
                    snackbar.show()
                }
            }
        )

        // The tag lets the refresh and search paths cancel this request.
        jsonObjectRequest.tag = this
        // Add the request to the RequestQueue.
        fRequestQueue!!.add(jsonObjectRequest)
    }
}
