/*
 * Shows the titles of the pages in the category named by CategoryActivity.category, fetched 20 at
 * a time from the site's categorymembers API through the queue from VolleyS. requestCategory
 * builds the URL from offset and prefix. Its response handler appends titles to data and keeps the
 * next continue token. The adapter's load-more callback, pull-to-refresh and the search dialog all
 * end in requestCategory. Refresh and search first cancel requests tagged with this fragment and
 * reset the paging state, so the list restarts from its first page.
 */
package net.priredex.www.priredex.features.category

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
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

/**
 * A fragment with the list of items in a generic category.
 *
 */
class CategoryFragment2 : Fragment() {
    
    private var mAdapter: CategoryAdapter? = null

    /**
     * True only while the last response carried a continue block and no further page has been
     * asked for yet. This keeps onLoadMore from firing a second request for the same token.
     */
    private var hasContinue: Boolean = false
    /**
     * Set while a null footer row sits at the end of data. Either response path must remove that
     * row before anything else is added.
     */
    private var loadMore: Boolean = false
    /**
     * Continue token for the next page. An empty value asks for the first page, because
     * cmcontinue= is sent with no value.
     */
    private var offset: String = ""
    /**
     * Sort-key prefix that the listing starts from. Empty means no filter, and the
     * cmstartsortkeyprefix parameter is left out.
     */
    private var prefix: String = ""
    private var title: String? = null
    private var view: View? = null


    private var fRequestQueue: RequestQueue? = null
    private var data: MutableList<String>? = null
    private var swipeLayout: SwipeRefreshLayout? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val myView: View = inflater.inflate(R.layout.category_fragment, container, false)

        // Read once when the view is created, so a later change to CategoryActivity.category is
        // not seen until the view is rebuilt.
        title = CategoryActivity.category // Get the category title


        // Throws if VolleyS.getInstance returns null, because of the !! operator.
        fRequestQueue = VolleyS.getInstance(requireActivity().applicationContext)!!.requestQueue


        swipeLayout = myView.findViewById(R.id.swipeToRefresh)
        // Refreshing clears the prefix filter and paging token so the full list is reloaded from
        // the beginning; a page still loading is cancelled, so it can't land in the new list.
        swipeLayout!!.setOnRefreshListener {

            offset = "" // Get the contents from the beginning
            prefix = "" // Quitamos filtro al refrescar
            fRequestQueue!!.cancelAll(this)
            loadMore = false
            hasContinue = false
            data!!.clear()
            mAdapter!!.notifyDataSetChanged()
            requestCategory()
        }

        // Botón de Búsqueda
        val fabSearch = myView.findViewById<FloatingActionButton>(R.id.fab_search)
        fabSearch.setOnClickListener {
            showSearchDialog()
        }


        setRecyclerView(myView)


        return myView
    }

    // Ventana de escritura
    private fun showSearchDialog() {
        val context = requireContext()
        val editText = EditText(context)

        editText.hint = "Escribe el prefijo (ej: F)"
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.setPadding(50, 50, 50, 50)

        MaterialAlertDialogBuilder(context)
            .setTitle("Saltar al Prefijo:")
            .setView(editText)
            .setPositiveButton("Buscar") { dialog, _ ->
                prefix = editText.text.toString().trim()
                // A blank entry changes prefix to empty but leaves the current list and any load
                // in progress untouched. It only clears the filter for the next refresh or next
                // page.
                if (prefix.isNotEmpty()) {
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

    private fun setRecyclerView(myView: View) {

        // On the JVM, mutableListOf returns an ArrayList. That lets onLoadMore cast it and add the
        // null footer row.
        data = mutableListOf() // Instantiate the data structure for RecyclerView

        val mRecyclerView = myView.findViewById<RecyclerView>(R.id.pageList)
        mRecyclerView.setHasFixedSize(true)


        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter receives this same list object, so titles added to data show up once the
        // adapter is notified.
        mAdapter = CategoryAdapter(requireActivity(), mRecyclerView, data)
        mRecyclerView.adapter = mAdapter


        // The first page is requested before the load-more listener is attached.
        requestCategory()

        mAdapter!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // The guard and the reset below mean only one next-page request is in flight at a
                // time. For example, with 20 titles shown, null goes in at index 20 and
                // notifyItemInserted(20) is called.
                if (hasContinue) {
                    loadMore = true
                    (data as ArrayList<String?>).add(null)
                    mAdapter!!.notifyItemInserted((data as ArrayList<String?>).size - 1)
                    requestCategory()
                    hasContinue = false
                }
            }
        })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun requestCategory() {
        // Build the url to request
        val mUrl = StringBuilder()
        // cmtype=page limits results to ordinary pages, and cmlimit=20 sets the page size.
        mUrl.append("https://www.priredex.net/api.php?action=query&list=categorymembers&format=json&cmtype=page&cmlimit=20&cmcontinue=")
            .append(offset)
            .append("&cmprop=title&cmtitle=")
            .append(Uri.encode(title))

        // Si hay un filtro, se lo pegamos a la URL
        if (prefix.isNotEmpty()) {
            // Both the title and the prefix are URL-encoded, so spaces or accents cannot break the
            // query string.
            mUrl.append("&cmsort=sortkey&cmstartsortkeyprefix=").append(Uri.encode(prefix))
        }

        val request = JsonObjectRequest(
            Request.Method.GET,
            mUrl.toString(),
            null,
            { response ->
                try {

                    // This drops the footer first. With 20 titles and the footer at index 20,
                    // removeAt(20) leaves size 20, which is the position passed to
                    // notifyItemRemoved.
                    if (loadMore) {
                        data!!.removeAt(data!!.size - 1)
                        mAdapter!!.notifyItemRemoved(data!!.size)
                        loadMore = false
                    }


                    val categorymembers =
                        response.getJSONObject("query").getJSONArray("categorymembers")

                    for (i: Int in 0 until categorymembers.length()) {

                        val page = categorymembers.getJSONObject(i).getString("title")

                        data!!.add(page)
                    }


                    mAdapter!!.notifyDataSetChanged()


                    if (swipeLayout!!.isRefreshing)
                        swipeLayout!!.isRefreshing = false


                    // If there is no continue block, hasContinue stays false and setLoaded is not
                    // called, so no later onLoadMore requests anything.
                    if (response.has("continue")) {
                        hasContinue = true
                        offset = response.getJSONObject("continue").getString("cmcontinue")
                        mAdapter!!.setLoaded()
                    }
                } catch (e: JSONException) {
                    // A malformed reply only stops the spinner. Titles added before the error stay
                    // in the list.
                    swipeLayout!!.isRefreshing = false
                }
            },
            {
                // A failed page takes its footer with it, so the next response removes no title.
                if (loadMore) {
                    data!!.removeAt(data!!.size - 1)
                    mAdapter!!.notifyItemRemoved(data!!.size)
                    loadMore = false
                }

                if (swipeLayout!!.isRefreshing) {
                    swipeLayout!!.isRefreshing = false
                }

                // context is null once the fragment is detached, so no Snackbar is shown then.
                if (context != null) {
                    Snackbar.make(
                        swipeLayout!!,
                        "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                        Snackbar.LENGTH_LONG
                    )
                        .show()
                }
            }
        )


        // The tag is what cancelAll(this) matches when refresh or search drops pending requests.
        request.tag = this
        fRequestQueue!!.add(request)
    }
}
