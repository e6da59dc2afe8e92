/*
 * Renders a category page in a WebView: at view creation and on each swipe-to-refresh it requests
 * the page's parsed HTML and categories as JSON through the shared Volley queue. It wraps that
 * HTML in a document with day or night colours plus layout CSS, appends a list of parent
 * categories, and loads it against the site's base URL. Link taps are intercepted by
 * CustomWebViewClient and routed by loadLink to ImageActivity, CategoryActivity, MainActivity or
 * an external viewer. The category name and night mode are read once from static state on
 * CategoryActivity and BaseActivity, so they must be set before the view is built.
 */
package net.priredex.www.priredex.features.category

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.snackbar.Snackbar

import org.json.JSONException

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.image.ImageActivity
import net.priredex.www.priredex.features.main.MainActivity

class CategoryFragment0 : Fragment() {
    private var myWebView: WebView? = null
    private lateinit var swipeLayout: SwipeRefreshLayout
    private val mime = "text/html"
    private val encoding = "utf-8"
    private var title: String? = null
    private var fRequestQueue: RequestQueue? = null
    private var nightMode: Boolean = false
    /**
     * Rebuilt in every successful response and read by getCategories in that same response, so it
     * is always assigned before use there.
     */
    private var categoryList: MutableList<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.webview, container, false)
        // Read once here; every refresh requests this same title even if the static value changes
        // later.
        title = CategoryActivity.category
        nightMode = BaseActivity.nightMode

        // Throws if VolleyS returns no instance.
        fRequestQueue = VolleyS.getInstance(requireActivity().applicationContext)!!.requestQueue

        // Web View
        myWebView = rootView.findViewById(R.id.webView)
        myWebView!!.setBackgroundColor(Color.TRANSPARENT)
        myWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        val webSettings = myWebView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.defaultTextEncodingName = encoding
        webSettings.domStorageEnabled = true

        // Refresh layout
        swipeLayout = rootView.findViewById(R.id.swipeToRefresh)
        swipeLayout.setOnRefreshListener {
            requestPageOnline(title)
        }

        // Set before the first request so links in the first loaded page are already routed
        // through loadLink.
        myWebView?.webViewClient = CustomWebViewClient()

        requestPageOnline(title)
        return rootView
    }

    inner class CustomWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning true means the WebView never navigates itself; every tapped URL, internal
            // or external, goes through loadLink.
            loadLink(url)
            return true
        }
    }

    private fun loadLink(url: String) {
        // Wiki links outside the "Especial:" namespace open app screens; everything else, special
        // pages included, goes to the system as an external view intent.
        if (url.contains("www.priredex.net/wiki/") && !url.contains("Especial:")) {
            if (url.contains("Archivo:")) {
                val intent = Intent(activity, ImageActivity::class.java)
                // The +8 skips the length of "Archivo:", taking text after its last occurrence,
                // e.g. "…/wiki/Archivo:Foo_bar.png" becomes "Foo bar.png" after decoding and
                // underscore replacement.
                val newTitle = url.substring(url.lastIndexOf("Archivo:") + 8)
                val finalTitle = Uri.decode(newTitle).replace("%26", "&").replace("_", " ")
                intent.putExtra("image", finalTitle)
                startActivity(intent)
            } else if (url.contains("Categor%C3%ADa:")) {
                val intent = Intent(activity, CategoryActivity::class.java)
                // Unlike the file branch, the substring starts at the prefix itself, so the
                // category extra keeps the namespace prefix in decoded form.
                val newTitle = url.substring(url.lastIndexOf("Categor%C3%ADa:"))
                val finalTitle = Uri.decode(newTitle).replace("%26", "&").replace("_", " ")
                intent.putExtra("category", finalTitle)
                startActivity(intent)
            } else {
                val intent = Intent(activity, MainActivity::class.java)
                // The +5 skips "wiki/", so "…/wiki/Some_page" becomes "Some page".
                val newTitle = url.substring(url.lastIndexOf("wiki/") + 5)
                val finalTitle = Uri.decode(newTitle).replace("_", " ")
                // The clear-top and single-top flags are only added on API 26 and above; older
                // versions send the intent with no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
                intent.putExtra("page", finalTitle)
                startActivity(intent)
            }
        } else {
            // Any non-wiki URL, including other schemes, is handed to whatever app resolves it; if
            // none does, a snackbar anchored on swipeLayout reports it.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Snackbar.make(swipeLayout, "Aplicación no encontrada", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shows the refresh spinner, then fetches the parsed page with its categories. The spinner is
     * cleared on success, on a reply without the page, and on any failed request.
     */
    private fun requestPageOnline(reqPage: String?) {
        if (!swipeLayout.isRefreshing) {
            swipeLayout.isRefreshing = true
        }
        val url =
            "https://www.priredex.net/api.php?action=parse&format=json&prop=text|sections|categories&redirects=&page=" + Uri.encode(
                reqPage
            )
        val jsonObjectRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                try {
                    val parseObject = response.getJSONObject("parse")
                    val categoriesArray = parseObject.getJSONArray("categories")
                    // A fresh list per response keeps a refresh from appending duplicate
                    // categories.
                    categoryList = ArrayList()
                    for (i in 0 until categoriesArray.length()) {
                        val item = categoriesArray.getJSONObject(i)
                        // Strips only bare tags made of word characters and slashes, e.g.
                        // "<b>Foo</b>" becomes "Foo"; tags with attributes or spaces are left in
                        // place.
                        val reg = "<(\\w|/)+>".toRegex()
                        val cleaned = item.getString("*").replace(reg, "")
                        categoryList!!.add(cleaned)
                    }
                    val textObject = parseObject.getJSONObject("text")
                    var datos = textObject.getString("*")

                    // Every table is wrapped in a horizontally scrollable centred div, so wide
                    // tables scroll inside the page instead of widening it.
                    datos = datos.replace("<table", "<div style='overflow-x:auto; text-align:center;'><table")
                    datos = datos.replace("</table>", "</table></div>")

                    // UI settings
                    val theme: String = if (nightMode) getNightCSS() else getDayCSS()
                    val headSite =
                        "<html><head><meta charset=\"utf-8\"><title>$title - PrireDex, la enciclopedia Pokémon</title><style>$theme</style><style>${getCSS()}</style></head><body>"
                    // getCategories reads the categoryList filled above, so it must stay after
                    // that loop.
                    val textdata = headSite + datos + "<p>" + getCategories() + "</p></body></html>"
                    // The base URL makes relative links, such as the "/wiki/Categoría:…" ones
                    // built by getCategories, resolve to absolute addresses that pass loadLink's
                    // wiki check. The last argument is the history URL: the title encoded with
                    // spaces turned into underscores.
                    myWebView!!.loadDataWithBaseURL(
                        "https://www.priredex.net",
                        textdata,
                        mime,
                        encoding,
                        "https://www.priredex.net/wiki/" + Uri.encode(title).replace("%20", "_")
                    )
                    if (swipeLayout.isRefreshing) {
                        swipeLayout.isRefreshing = false
                    }
                } catch (e: JSONException) {
                    // A reply lacking "parse", "categories" or "text" ends here: the spinner stops
                    // and nothing is loaded or shown to the user.
                    swipeLayout.isRefreshing = false
                    e.printStackTrace()
                }
            }, {
                if (swipeLayout.isRefreshing) {
                    swipeLayout.isRefreshing = false
                }
                // The snackbar is skipped when the fragment has no context, which is the case once
                // it is detached.
                if (context != null) {
                    Snackbar.make(
                        swipeLayout,
                        "No se puede acceder al servidor. Comprueba tu conexión a Internet",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            })

        // Adding the request to the request queue
        fRequestQueue!!.add(jsonObjectRequest)
    }

    /**
     * Builds an HTML bullet list in which each href and title use the raw category text, while the
     * visible label turns underscores into spaces, e.g. "Foo_bar" shows as "Categoría:Foo bar".
     */
    private fun getCategories(): String {
        val htmlCode = StringBuilder("Esta categoría está dentro de:<ul>")
        for (categoryElement in categoryList!!) {
            htmlCode.append("<li>")
                .append("<a href=\"/wiki/Categoría:")
                .append(categoryElement)
                .append("\" title=\"Categoría:")
                .append(categoryElement)
                .append("\">")
                .append("Categoría:" + categoryElement.replace("_", " "))
                .append("</a>")
                .append("</li>")
        }
        htmlCode.append("</ul>")
        return htmlCode.toString()
    }

    companion object {
        private fun getDayCSS(): String {
            return ("body {"
                    + "    color: #222222;"
                    + "    background-color: #ffffff;"
                    + "}"
                    + "a {"
                    + "    color: #002bb8;"
                    + "}"
                    + ".new {"
                    + "    color: #222222;"
                    + "}")
        }

        private fun getNightCSS(): String {
            // !important lets these text colours override inline colours carried in the page HTML;
            // headings h1 and h2 get a brighter white than body text.
            return ("body, h3, h4, h5 {"
                    + "    color: #E9E9EC !important;"
                    + "    background-color: #15202b;"
                    + "}"
                    + "h1, h2 {"
                    + "    color: #FFFFFF !important;"
                    + "}"
                    + ".new {"
                    + "    color: #E9E9EC;"
                    + "}"
                    + "a {"
                    + "    color: #1DA1F2;"
                    + "}"
                    + "a span {"
                    + "    color: #1DA1F2 !important;"
                    + "}"
                    + "span {"
                    + "    color: #E9E9EC !important;"
                    + "}")
        }

        /**
         * Always applied after the theme CSS. It hides elements marked noapp or nomobile,
         * edit-section links and #toc, and forces tables and divs to full width. It also disables
         * pointer events on ".new" links, so taps on them never reach loadLink.
         */
        private fun getCSS(): String {
            return ("body {"
                    + "    font-family: 'Helvetica Neue','Helvetica','Nimbus Sans L','Arial','Liberation Sans',sans-serif;"
                    + "    font-size: 135%;"
                    + "    word-wrap: break-word;"
                    + "    line-height: 1.6;"
                    + "}"
                    + ".noapp, .nomobile, .mw-editsection, #toc {"
                    + "    display:none; "
                    + "}"
                    + "table, div {"
                    + "    width: 100% !important;"
                    + "}"
                    + "table img, .floatnone img {"
                    + "    max-width: 100%;"
                    + "    height: auto;"
                    + "    min-width: 12px;"
                    + "}"
                    + "p, li, dd {"
                    + "    line-height: 1.6;"
                    + "}"
                    + "img.thumbimage {"
                    + "    max-width: 100% !important;"
                    + "    height: auto;"
                    + "}"
                    + ".thumb .thumbinner {"
                    + "    margin-left: auto !important;"
                    + "    margin-right: auto !important;"
                    + "    max-width: 100% !important;"
                    + "    overflow-x: auto;"
                    + "    text-align: center;"
                    + "}"
                    + "a {"
                    + "    text-decoration: none;"
                    + "}"
                    + ".new {"
                    + "    pointer-events: none;"
                    + "    cursor: default;"
                    + "    text-decoration: none;"
                    + "}")
        }
    }
}
