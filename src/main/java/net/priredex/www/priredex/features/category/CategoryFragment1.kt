package net.priredex.www.priredex.features.category

import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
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
class CategoryFragment1 : androidx.fragment.app.Fragment() {

    /**
     * Owned by this fragment and built in setRecyclerView before the first request, so the later
     * non-null assertions rely on onCreateView having run.
     */
    private var mAdapter: CategoryAdapter? = null
    private var hasContinue: Boolean = false
    private var loadMore: Boolean = false
    /**
     * Empty means start from the first page; otherwise it holds the cmcontinue token from the last
     * response and is appended raw, without encoding.
     */
    private var offset: String = ""
    private var prefix: String = "" // Variable para guardar la letra de búsqueda
    private var title: String? = null
    private var view: View? = null
    private var fRequestQueue: RequestQueue? = null
    /**
     * The same list instance is shared with the adapter, so it is mutated in place and never
     * reassigned after setup.
     */
    private var data: MutableList<String>? = null
    private lateinit var swipeLayout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val myView = inflater.inflate(R.layout.category_fragment, container, false)
        title = CategoryActivity.category // Get the category title

        // Instantiate the RequestQueue and the SwipeRefreshLayout instances.
        fRequestQueue = VolleyS.getInstance(requireActivity().applicationContext)!!.requestQueue
        swipeLayout = myView.findViewById(R.id.swipeToRefresh)
        // Refresh drops both the paging token and the prefix filter, so the list restarts from the
        // top of the whole category; a page still loading is cancelled, so its titles and footer
        // can't land in the new list.
        swipeLayout.setOnRefreshListener {

            offset = "" // Get the content from the start
            prefix = "" // Al actualizar, quitamos el filtro
            fRequestQueue!!.cancelAll(this)
            loadMore = false
            hasContinue = false
            data!!.clear()
            mAdapter!!.notifyDataSetChanged()
            requestCategory()
        }

        // Configurar el Botón de Búsqueda
        val fabSearch = myView.findViewById<FloatingActionButton>(R.id.fab_search)
        fabSearch.setOnClickListener {
            showSearchDialog()
        }

        // Build the RecyclerView
        setRecyclerView(myView)

        return myView
    }

    // Función para mostrar la ventana de escribir
    private fun showSearchDialog() {
        val context = requireContext()
        val editText = EditText(context)

        // Le damos un poco de estilo a la cajita de texto
        editText.hint = "Escribe el prefijo (ej: F)"
        editText.inputType = InputType.TYPE_CLASS_TEXT
        editText.setPadding(50, 50, 50, 50)

        MaterialAlertDialogBuilder(context)
            .setTitle("Saltar al Prefijo:")
            .setView(editText)
            .setPositiveButton("Buscar") { dialog, _ ->
                prefix = editText.text.toString().trim()
                // An empty or blank entry leaves the current list and filter as they are; only a
                // non-empty prefix restarts paging from the first page.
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

        data = mutableListOf() // Instantiate the data structure for RecyclerView

        val mRecyclerView: RecyclerView = myView.findViewById(R.id.pageList)
        mRecyclerView.setHasFixedSize(true)


        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter gets the same list reference that requestCategory fills.
        mAdapter = CategoryAdapter(requireActivity(), mRecyclerView, data)
        mRecyclerView.adapter = mAdapter


        // Issued before the load-more listener is attached, so the first page never goes through
        // the footer path.
        requestCategory() // Initial request to fill the data list

        mAdapter!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // hasContinue is cleared right after the request is queued, so repeated scroll
                // events cannot queue a second page while this one is in flight.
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

    private fun requestCategory() {
        // Build the url to request
        val mUrl = StringBuilder()
        // Lists subcategories only, 20 per page.
        mUrl.append("https://www.priredex.net/api.php?action=query&list=categorymembers&format=json&cmtype=subcat&cmnamespace=14&cmlimit=20&cmcontinue=")
            .append(offset)
            .append("&cmprop=title&cmtitle=")
            .append(Uri.encode(title))

            // Si hay un filtro, le pegamos esto a la URL de Priredex
            if (prefix.isNotEmpty()) {
                // cmstartsortkeyprefix makes the listing start at the first sort key with this
                // prefix, so with "F" results begin at F and continue past it alphabetically.
                mUrl.append("&cmsort=sortkey&cmstartsortkeyprefix=").append(Uri.encode(prefix))
            }


        val request = JsonObjectRequest(

            Request.Method.GET, mUrl.toString(), null,

            Response.Listener { response ->
                try {

                    // The footer must be removed before new titles are appended, or the null would
                    // sit in the middle of the list.
                    if (loadMore) {
                        data!!.removeAt(data!!.size - 1)
                        // After removeAt the size equals the footer's former index, which is the
                        // position to notify.
                        mAdapter!!.notifyItemRemoved(data!!.size)
                        loadMore = false
                    }


                    val categorymembers = response.getJSONObject("query")
                        .getJSONArray("categorymembers")

                    for (i: Int in 0 until categorymembers.length()) {
                        val subcat: String =
                            categorymembers.getJSONObject(i).getString("title")

                        data!!.add(subcat)
                    }


                    mAdapter!!.notifyDataSetChanged()


                    if (swipeLayout.isRefreshing)
                        swipeLayout.isRefreshing = false


                    // hasContinue is set only when the server reports another page, so after the
                    // last page load-more does nothing.
                    if (response.has("continue")) {
                        hasContinue = true
                        offset = response.getJSONObject("continue").getString("cmcontinue")
                        mAdapter!!.setLoaded()
                    }
                } catch (e: JSONException) {
                    swipeLayout.isRefreshing = false
                }

            },

            Response.ErrorListener {
                // A failed page takes its footer with it, so the next response removes no title.
                if (loadMore) {
                    data!!.removeAt(data!!.size - 1)
                    mAdapter!!.notifyItemRemoved(data!!.size)
                    loadMore = false
                }

                if (swipeLayout.isRefreshing)
                    swipeLayout.isRefreshing = false

                // Tell the user that the server could not be reached
                if (context != null)
                    Snackbar.make(swipeLayout, "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                        Snackbar.LENGTH_LONG).show()
            }
        )

        request.tag = this
        fRequestQueue!!.add(request)
    }
}
