/*
 * Shows one wiki article at a time in a WebView. It picks the page to open from three sources: the
 * default title, a "page" intent extra, or a title saved across recreate. Online it loads the page
 * through MainViewModel and offline it opens the saved favorite file. renderPage wraps the
 * processed HTML with CSS and scripts stored in the "mypref" preferences before handing it to
 * WebViewController. Taps on links inside the page come back through loadLink, which sends them to
 * this activity, the image, category, edit or forum screens, or an external browser. The helper
 * objects built in onCreate get callbacks that write back into shared fields such as myTitle,
 * pageToLoad and langlinkList, so they must exist before the first loadPage call.
 */
package net.priredex.www.priredex.features.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.SearchManager
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONObject
import org.jsoup.Jsoup

import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.core.DetectConnection
import net.priredex.www.priredex.core.DrawerActivity
import net.priredex.www.priredex.core.LangAdapter
import net.priredex.www.priredex.core.Langlink
import net.priredex.www.priredex.core.RecyclerItemClickListener
import net.priredex.www.priredex.core.Utils
import net.priredex.www.priredex.core.VolleyS
import net.priredex.www.priredex.features.category.CategoryActivity
import net.priredex.www.priredex.features.edit.EditActivity
import net.priredex.www.priredex.features.image.ImageActivity
import net.priredex.www.priredex.features.search.SearchActivity
import net.priredex.www.priredex.features.wiki.domain.model.WikiPage
import net.priredex.www.priredex.features.wiki.presentation.MainViewModel

/**
 * The navigation drawer comes from DrawerActivity; this class adds a second DrawerLayout, opened
 * from the END edge, that holds the table of contents.
 */
class MainActivity : DrawerActivity() {
    private lateinit var bottomBar : BottomAppBar
    private lateinit var fRequestQueue: RequestQueue
    private lateinit var sharedPref: SharedPreferences
    private lateinit var mBottomSheetBehavior : BottomSheetBehavior<View>
    private lateinit var myTextSize : TextView
    internal lateinit var fab : FloatingActionButton
    private lateinit var builder : AlertDialog.Builder
    private lateinit var dialog : AlertDialog
    private lateinit var langAdapter : LangAdapter
    private lateinit var searchItem : MenuItem
    private lateinit var removeItem : MenuItem
    private lateinit var saveItem : MenuItem

    internal lateinit var viewModel: MainViewModel
    internal lateinit var favoritesManager: FavoritesManager
    private lateinit var webViewController: WebViewController
    private lateinit var tocController: TableOfContentsController
    private lateinit var wikiApi: WikiApiHelper
    private lateinit var historyWriter: HistoryWriter

    internal lateinit var swipeLayout: SwipeRefreshLayout
    internal lateinit var myWebView: WebView
    internal lateinit var myTitleBar: TextView
    private lateinit var searchView : SearchView
    private lateinit var topMenu : Menu
    private lateinit var coordinatorLayout: CoordinatorLayout
    internal lateinit var noConnectionView : RelativeLayout

    /**
     * Holds the last full HTML document built by renderPage; it is rebuilt from scratch on every
     * render.
     */
    private var html = ""
    internal var myTitle = ""
    /**
     * WebView text zoom in percent, read from preferences with 100 as the default. decreaseText
     * runs only while the value is above 25 and increaseText only while it is below 250, each
     * stepping by 25, so starting from 100 the range is 25 to 250.
     */
    private var textSize = 0
    /**
     * True after an online render and false while a saved offline file is shown; the TOC callback
     * uses it to choose between JavaScript scrolling and a URL fragment jump.
     */
    private var isOnline = true
    /**
     * Set by reloadPage and cleared by the WebView URL callback, which then re-injects the stored
     * scripts once even though the title did not change.
     */
    private var fromReload = false
    /**
     * Stores a radio button id, R.id.noneRadio by default, that picks the regional title variant
     * in renderPage and the language class placed on the body tag.
     */
    private var region = 0
    /**
     * Becomes true after the first submitted find query, so later submits step to the next match
     * instead of restarting the search; any text change resets it.
     */
    private var findStarted = false
    private var disableImages = false
    private var nightMode = false
    /**
     * Backing list for the language dialog. showLangLinks puts a null placeholder at index 0, and
     * the WikiApiHelper callback replaces it with the fetched links.
     */
    private val langlinkList: MutableList<Langlink?> = ArrayList()
    private var pageToLoad = "PrireDex"
    /**
     * The title for which the per-page work in the WebView URL callback last ran; comparing it
     * with myTitle limits that work to once per new title.
     */
    internal var lastTitle = ""
    /**
     * Read by loadLink before it opens the editor; it starts as true.
     */
    internal var userCanEdit = true

    private val baseUrl = "https://www.priredex.net"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        noConnectionView = findViewById(R.id.noConnection)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        bottomBar = findViewById(R.id.bottom_app_bar)
        // Keeps the night mode in effect when the activity was created, so onResume can spot a
        // changed preference and recreate.
        nightMode = BaseActivity.nightMode
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE )
        textSize = sharedPref.getInt("textSize",100)
        disableImages = sharedPref.getBoolean("disableImages", false)
        region = sharedPref.getInt("regionSelection",R.id.noneRadio)

        // Sources in order of priority: a savedPage left by recreateMain overrides the intent's
        // "page" extra, which in turn overrides the default title.
        if (intent.hasExtra("page")) pageToLoad = intent.getStringExtra("page").toString()
        if (sharedPref.contains("savedPage")) {
            pageToLoad = sharedPref.getString("savedPage","")as String
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val myEdit = sharedPref.edit()
            // Removing the key makes the saved page a one-shot value, so a later normal launch
            // does not reopen it.
            myEdit.remove("savedPage")
            myEdit.apply()
        }

        setTopBar()
        setBottomBar()
        setSettingsBottomSheet()
        // swipeLayout is assigned here, before setWebView, because WebViewController takes it as a
        // constructor argument.
        swipeLayout = findViewById(R.id.swipeToRefreshWeb)
        swipeLayout.setOnRefreshListener {
            reloadPage()
        }
        setWebView()
        val retryButton = findViewById<View>(R.id.retry)
        retryButton.setOnClickListener{
            reloadPage()
        }

        // Get an instance of the RequestQueue
        fRequestQueue = VolleyS.getInstance(applicationContext)!!.requestQueue

        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        favoritesManager = FavoritesManager(filesDir)
        historyWriter = HistoryWriter(this)
        // The four callbacks, in order: a title passed back is stored in pageToLoad and loaded
        // through the view model; related-page markup is placed inside a single-quoted JavaScript
        // literal and passed to the appendText function that renderPage defines; fetched language
        // links replace the placeholder row; any failure shows the no-connection state.
        wikiApi = WikiApiHelper(fRequestQueue, baseUrl,
            { title ->
                pageToLoad = title
                viewModel.loadPage(pageToLoad)
            },
            { cards -> webViewController.loadJsUrl("appendText('$cards')") },
            { langs ->
                langlinkList.removeAt(0)
                langAdapter.notifyItemRemoved(0)
                langlinkList.addAll(langs)
                langAdapter.notifyDataSetChanged()
            },
            { showFailConnection() })

        // Runs after favoritesManager and fRequestQueue are created, because
        // TableOfContentsController takes both of them.
        setTOC()

        // Follows the page and edit permission states while the activity is started
        lifecycleScope.launch {
            // Both collectors are cancelled when the activity falls below STARTED and start again
            // when it returns, so nothing is collected while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observeUiState() }
                launch { observeUserCanEdit() }
            }
        }
        // The first load runs last, once the view model and every controller used by loadPage and
        // its callbacks are ready.
        loadPage(pageToLoad)
    }

    override fun onResume() {
        super.onResume()
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE )
        val disabledImages = sharedPref.getBoolean("disableImages", false)
        // This local shadows the field; the field keeps the value the activity was created with,
        // which is what the comparison below needs.
        val nightMode = sharedPref.getBoolean("nightMode", false)
        val selectedRegion = sharedPref.getInt("regionSelection",R.id.noneRadio)
        // Only night mode, image hiding and region force a rebuild, since they are baked into the
        // rendered HTML, while text size is applied straight to the WebView. For example, toggling
        // image hiding in settings and coming back makes disabledImages differ from disableImages,
        // and the same title reopens after the recreate.
        if (nightMode != this.nightMode || disabledImages != disableImages || selectedRegion != region) {
            recreateMain(myTitle)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra("page")) {
            pageToLoad = intent.getStringExtra("page").toString()
            // An intent coming from the editor recreates the activity so the edited page loads
            // with fresh state. Any other page intent pushes the current title onto the navigation
            // stack first, so Back can return to it.
            if (intent.hasExtra("fromEdit")) {
                recreateMain(pageToLoad)
            } else {
                if (myTitle.isNotEmpty()) webViewController.pushNavigationStack(myTitle)
                loadPage(pageToLoad)
            }
        }
    }

    private fun recreateMain(pageToKeep : String) {
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        // The title saved here is read back and removed at the start of the next onCreate.
        sharedPref.edit { putString("savedPage",pageToKeep) }
        recreate()
    }

    private fun setTopBar() {
        // Initializing the TopAppBar
        val toolbar : MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_menu)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowTitleEnabled(false)
        }
        myTitleBar = findViewById(R.id.textTitle)
    }

    private fun setBottomBar() {
        // Initializing the BottomAppBar
        val bottomAppBar = findViewById<BottomAppBar>(R.id.bottom_app_bar)
        bottomAppBar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // Forwards the tap to the hidden top-menu find item, so onOptionsItemSelected runs
                // findOnPage with the same SearchView.
                R.id.find -> topMenu.performIdentifierAction(R.id.action_find, 0)
                // The language list and sharing both need a loaded title; before the first render
                // they do nothing.
                R.id.lang -> if (myTitle.isNotEmpty()) showLangLinks()
                R.id.setting -> {
                    // The settings button toggles the sheet between expanded and hidden, whatever
                    // state it was in before.
                    if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    } else mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                R.id.share -> if (myTitle.isNotEmpty()) shareLink()
                R.id.top -> myWebView.scrollTo(0,0)
            }
            // Returns false for every item, so each click is reported as not consumed.
            false
        }

        // Initializing the ToC FAB
        fab = findViewById(R.id.tocButton)
        fab.setOnClickListener{
            // The TOC drawer opens from the END edge, apart from the navigation drawer the base
            // class manages.
            findViewById<DrawerLayout>(R.id.drawer_layout_toc).openDrawer(GravityCompat.END)
        }
    }

    private fun setTOC() {
        // Initializing the ToC drawer and its RecyclerView
        val drawerLayoutToC = findViewById<DrawerLayout>(R.id.drawer_layout_toc)
        tocController = TableOfContentsController(applicationContext, drawerLayoutToC,
                findViewById(R.id.rvSections), fRequestQueue, baseUrl, favoritesManager) { anchor ->
            if (isOnline)  myWebView.loadUrl("javascript:var element = document.getElementById("
                    + JSONObject.quote(anchor) + ");if (element != null) {   element.scrollIntoView();}") else {
                if (myWebView.url != null) {
                    val urlWithoutAnchor = myWebView.url!!.replace("#.+".toRegex(), "")
                    myWebView.loadUrl(urlWithoutAnchor + "#" + anchor)
                }
            }
        }
        // initialize runs only after the click callback above is attached.
        tocController.initialize()
    }

    private fun setWebView() {
        myWebView = findViewById(R.id.mainWebView)
        // The first callback sends link URLs from the page to loadLink; the second receives the
        // current URL and does the per-title work below.
        webViewController = WebViewController(this, myWebView, swipeLayout, bottomBar, resources,
            { url -> loadLink(url) },
            { url ->
                if (lastTitle != myTitle) {
                    webViewController.evaluateJs(getJS())
                    lastTitle = myTitle
                    if (!url.lowercase(Locale.getDefault()).contains(".mht")) {
                        if (myTitle != "PrireDex") wikiApi.fetchRelatedPages(myTitle)
                        if (favoritesManager.isFavorite(myTitle) && isUsingWIFI()) saveFavorite()
                    }
                }
                // A reload keeps the same title, so the check above is skipped; this branch
                // re-runs the scripts once for the freshly loaded page.
                if (fromReload) {
                    webViewController.evaluateJs(getJS())
                    fromReload = false
                }
            })

        // Navigates back to the previous page while the navigation stack has one
        webViewController.registerBackCallback(onBackPressedDispatcher, this) { prevTitle -> loadPage(prevTitle) }

        // From Android Q the file is written through MediaStore without asking for a storage
        // permission; older versions first check WRITE_EXTERNAL_STORAGE, which then hands off to
        // DownloadManager.
        myWebView.setDownloadListener {url, _, contentDisposition, mimetype,_ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startDownload(url,contentDisposition, mimetype)
            } else checkPermissions(url,contentDisposition,mimetype)
        }

        // Applies the saved text zoom and the image flag before the first page loads.
        webViewController.configure(textSize, disableImages)
        WebView.setWebContentsDebuggingEnabled(true)
    }

    private fun setSettingsBottomSheet() {
        // init the bottom sheet behavior
        mBottomSheetBehavior = BottomSheetBehavior.from(findViewById<View>(R.id.bottom_sheet))
        // Allowing the sheet to hide is what lets STATE_HIDDEN be set here and by the toggle and
        // close buttons.
        mBottomSheetBehavior.isHideable = true
        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

        // set the initial size
        myTextSize = findViewById(R.id.textSize)
        myTextSize.text = textSize.toString()

        //plus minus text-size
        var button = findViewById<View>(R.id.plus)
        button.setOnClickListener{increaseText()}
        button = findViewById(R.id.minus)
        button.setOnClickListener{decreaseText()}
        button = findViewById(R.id.closeConfig)
        button.setOnClickListener{mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN}
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        topMenu = menu
        val searchMenuItem = menu.findItem(R.id.action_find)
        // Kept so findOnPage can set up the find-in-page SearchView later.
        searchView = searchMenuItem.actionView as SearchView
        saveItem = menu.findItem(R.id.action_save)
        removeItem = menu.findItem(R.id.action_remove)
        searchItem = menu.findItem(R.id.action_search)
        // The find item stays hidden and is reached only through the bottom bar. Save and remove
        // also start hidden, and hideActionFavorite shows the correct one a second later.
        searchMenuItem.isVisible = false
        saveItem.isVisible = false
        removeItem.isVisible = false
        hideActionFavorite()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Search is available before any page loads; every other action below needs myTitle.
        if (id == R.id.action_search) goToSearch()
        if (myTitle.isNotEmpty()) {
            if (id == R.id.action_find) findOnPage()
            if (id == R.id.action_refresh) reloadPage()
            if (id == R.id.action_browser) {
                // The title is percent-encoded, so spaces become %20 in the browser URL.
                val plainLink = "$baseUrl/wiki/" + Uri.encode(myTitle)
                openBrowser(plainLink)
            }
            if (id == R.id.action_save) {
                saveFavorite()
                Snackbar.make(swipeLayout, "$myTitle guardado en Favoritos",
                        Snackbar.LENGTH_LONG).setAnchorView(fab).show()
            }
            if (id == R.id.action_remove) {
                removeFavorite()
                Snackbar.make(swipeLayout, "$myTitle borrado de Favoritos",
                        Snackbar.LENGTH_LONG).setAnchorView(fab).show()
            }
            if (id == R.id.action_pdf) {
                createWebPrintJob(myWebView)
            }
        }
        // Always defers to the superclass, so drawer toggles handled by the base class still work.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Online, the special titles "Aleatoria" and "Pokerandom" go to the random-page requests,
     * whose title callback then loads the result, and every other title goes to the view model
     * with forceRefresh passed on. Offline, only favorites open from disk, and anything else shows
     * the failure state.
     */
    private fun loadPage(page : String, forceRefresh : Boolean = false) {
        if (DetectConnection.checkInternetConnection(this)) {
            noConnectionView.visibility = View.GONE
            isLoading(true)
            if (page == "Aleatoria") wikiApi.fetchRandomArticle() else if (page == "Pokerandom") wikiApi.fetchRandomPokemon()
            else viewModel.loadPage(page, forceRefresh)
        }
        else if (favoritesManager.isFavorite(page)) {
            isLoading(true)
            requestPageOffline(page)
        }
        else showFailConnection()
    }

    fun loadLink(url: String) {
        val isNetworkAvailable = DetectConnection.checkInternetConnection(applicationContext)
        if (isNetworkAvailable) {
            if (url.contains("$baseUrl/wiki/") && !url.contains("Especial:")) {
                // Takes everything after the last "wiki/", decodes percent escapes, then turns any
                // remaining "%26" into "&" and underscores into spaces. For example,
                // ".../wiki/Foo_Bar%C3%A9" gives "Foo Baré".
                var page = url.substring(url.lastIndexOf("wiki/") + 5)
                page = Uri.decode(page)
                page = page.replace("%26", "&").replace("_", " ")
                if (page.contains("Archivo:")) {
                    val intent = Intent(applicationContext, ImageActivity::class.java)
                    // substring(8) removes the eight-character "Archivo:" prefix; for example,
                    // "Archivo:Mapa.png" gives "Mapa.png".
                    intent.putExtra("image", page.substring(8))
                    startActivity(intent)
                } else if (url.contains("Categor%C3%ADa:")) {
                    val intent = Intent(applicationContext, CategoryActivity::class.java)
                    intent.putExtra("category", page)
                    startActivity(intent)
                } else {
                    // From API 26 the page loads in place after pushing the current title for
                    // Back. Older versions start MainActivity again with the title as its "page"
                    // extra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (myTitle.isNotEmpty()) webViewController.pushNavigationStack(myTitle)
                        loadPage(page)
                    } else {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.putExtra("page", page)
                        startActivity(intent)
                    }
                }
            } else if (url.contains("action=edit")) {
                if (userCanEdit) {
                    // A whole-page edit link has no section parameter: the editor then opens all of it
                    var thisSection = if (url.contains("section=")) url.substring(url.lastIndexOf("section=") + 8) else "all"
                    // The section value is everything after the last "section=" up to the end of
                    // the URL; for example, "...action=edit&section=3" gives "3".
                    thisSection = Uri.decode(thisSection)
                    val intent = Intent(applicationContext, EditActivity::class.java)
                    intent.putExtra("page", myTitle)
                    intent.putExtra("section", thisSection)
                    startActivity(intent)
                } else {
                    Snackbar.make(swipeLayout, "No puedes editar este artículo debido a " +
                            "que se encuentra protegido.", Snackbar.LENGTH_LONG).setAnchorView(fab).show()
                }
            } else if (url.contains("title=Foro:") && !url.contains("offset=")) {
                var page = url.substring(url.lastIndexOf("Foro:"))
                page = Uri.decode(page)
                page = page.replace("%26","&").replace("_"," ")
                val threadParameter = "&t=.+".toRegex()
                val forumPage = threadParameter.replace(page, "")
                val intent = Intent(applicationContext, MainActivity::class.java)
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, which
                // then receives the page in onNewIntent instead of a new instance being created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("page", forumPage)
                startActivity(intent)
            } else openExternalLink(url)
        } else {
            // Offline, wiki links can open only pages saved as favorites. This path decodes the
            // title and turns underscores into spaces, but does not touch "%26".
            if (url.contains("$baseUrl/wiki/")) {
                var page = url.substring(url.lastIndexOf("wiki/") + 5)
                page = Uri.decode(page)
                page = page.replace("_"," ")
                if (favoritesManager.isFavorite(page)) {
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("page", page)
                    startActivity(intent)
                } else {
                    val msg = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
                    Snackbar.make(swipeLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
                }
            } else if (url.contains("$baseUrl/#cite")) {
                val ref = url.replace(".+#".toRegex(), "")
                if (myWebView.url != null) {
                    val urlWithoutAnchor = myWebView.url!!.replace("#.+".toRegex(), "")
                    myWebView.loadUrl(urlWithoutAnchor + "#" + ref)
                }
            }
        }
    }

    /**
     * Takes a fetched WikiPage and an optional section anchor. It updates the TOC and title bar,
     * builds a complete HTML document with stored styles, loads it, and records the title in
     * history.
     */
    internal fun renderPage(page: WikiPage, section: String) {
        isOnline = true
        tocController.setIsOnline(true)
        tocController.loadFromPage(page.sections, page.title)
        myTitle = page.title
        val title = page.displayTitle

        if (title.isEmpty()) {
            myTitleBar.text = myTitle
        } else {
            // When the display title has a regional switch, the text just before that container
            // becomes a prefix and the es-ES and es-419 spans are chosen by region. With no
            // regional preference both are shown; for example, Latin "A" and Spain "B" give prefix
            // + "A/B", and if either is empty the slash is left out.
            val doc = Jsoup.parse(title)
            val regionContainer = doc.selectFirst(".regional-lang-switch")
            val prefix = regionContainer?.previousSibling()?.toString()?.trim() ?: ""
            val spainText = doc.selectFirst("[lang=es-ES]")
            val latinAmericaText = doc.selectFirst("[lang=es-419]")
            val spainDisplay = spainText?.text() ?: ""
            val latinDisplay = latinAmericaText?.text() ?: ""
            if (regionContainer == null) myTitleBar.text = title.trim()
            else {
                val fullName = when (region) {
                    R.id.haRadio -> latinDisplay
                    R.id.esRadio -> spainDisplay
                    else -> {
                        val slash = if (spainDisplay.isNotEmpty() && latinDisplay.isNotEmpty()) "/"
                        else ""
                        "$latinDisplay$slash$spainDisplay"
                    }
                }
                myTitleBar.text = "$prefix$fullName"
            }
        }
        // Each category becomes a link whose href keeps the underscores while its label shows
        // spaces.
        val categorySection = StringBuilder()
        for (cat in page.categories) {
            val catNoDash = cat.replace("_", " ")
            categorySection.append("<li><a class='category-button' href='/wiki/Categoría:").append(cat).append("'>").append(catNoDash).append("</a></li>")
        }
        html = page.processedHtml
        // Talk pages get a link back to their article placed before the content.
        if (myTitle.contains("Discusión:")) {
            val article = myTitle.replace("Discusión:", "")
            html = "<a href='/wiki/$article'>Regresar a la página '${myTitle.replace("Discusión:", "")}'.</a>$html"
        }
        // Images are hidden with an inline style rather than removed, so the markup stays intact.
        if (disableImages) html = html.replace("<img", "<img style='display:none'")
        // On Wi-Fi or Ethernet, the exact text loading='lazy' is removed, so those images load
        // right away.
        if (isUsingWIFI()) html = html.replace("loading='lazy'", "")

        val css = when (nightMode) {
            true -> nightCSS!!
            else -> dayCSS!!
        }
        // The body class chosen here follows the same region preference used for the title.
        val langTag = when (region) {
            R.id.esRadio -> "class = 'wd_langv_es-ES'"
            R.id.haRadio -> "class = 'wd_langv_es-419'"
            else -> "class = 'wd_langv_es'"
        }

        // The head defines appendText, which fills the first element with class related-container;
        // that empty container sits after the article. The category list gets a bottom margin of
        // half the bottom bar height, in pixels.
        html = "<!DOCTYPE html><html><head>" +
                "<meta charset='utf-8'>" +
                "<title>$myTitle</title>" +
                "<script type='text/javascript'> function appendText(extraStr) {   " +
                "document.getElementsByClassName('related-container')[0].innerHTML = " +
                "extraStr; }</script>" +
                "<style>$css</style>" +
                "<style>$commonCSS</style>" +
                "</head><body $langTag>$html<div class='related-container'></div>" +
                "<div style='margin-bottom:${resources.getDimensionPixelSize(R.dimen.bottom_bar_height)/2}px'>" +
                "<ul class='gallery category-container'>" + categorySection + "</ul></div></body></html>"

        // The history URL encodes the title and turns %20 into underscores; for example, "Foo Bar"
        // gives baseUrl + "/wiki/Foo_Bar".
        webViewController.loadHtml(html, baseUrl,
                baseUrl + "/wiki/" + Uri.encode(myTitle).replace("%20", "_"))
        noConnectionView.visibility = View.GONE
        isLoading(false)
        hideActionFavorite()
        // Scroll to the requested section once the page has rendered
        if (section != "") Utils.delay(2000, object : Utils.DelayCallback {
            override fun afterDelay() {
                // The anchor is escaped with JSONObject.quote, and the jump waits a fixed 2000 ms
                // after loading starts.
                myWebView.loadUrl("javascript:var element = document.getElementById("
                        + JSONObject.quote(section) + ");if (element != null) {   element.scrollIntoView();}")
            }
        })
        // History skips the default home title and empty titles.
        if (myTitle != "PrireDex" && myTitle.isNotEmpty()) historyWriter.record(myTitle)
    }

    /**
     * Switches to offline mode so TOC jumps use URL fragments, loads the favorite's saved file
     * through the path FavoritesManager returns, and passes the title to
     * tocController.requestOffline.
     */
    internal fun requestPageOffline(reqFav: String) {
        isOnline = false
        tocController.setIsOnline(false)
        myTitle = reqFav
        myTitleBar.text = myTitle
        noConnectionView.visibility = View.GONE
        webViewController.loadFileUrl(favoritesManager.offlineFilePath(reqFav))
        tocController.requestOffline(myTitle)
        hideActionFavorite()
        isLoading(false)
        val info = "Estás leyendo una versión sin conexión de este artículo"
        Snackbar.make(swipeLayout, info, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
    }

    private fun goToSearch() {
        val isNetworkAvailable = DetectConnection.checkInternetConnection(applicationContext)
        // Search needs the network; offline it shows the same message as a failed link.
        if (isNetworkAvailable) startActivity(Intent(applicationContext, SearchActivity::class.java))
        else {
            val msg = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
            Snackbar.make(swipeLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        }
    }

    private fun reloadPage() {
        fromReload = true
        // Reloads the current title or, before anything has rendered, the pending pageToLoad,
        // always with forceRefresh set to true.
        if (myTitle.isNotEmpty()) loadPage(myTitle, true) else loadPage(pageToLoad, true)
    }

    private fun shareLink() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, myTitle)
        // The link turns spaces into underscores but does no other encoding; for example, "Foo
        // Bar" gives baseUrl + "/wiki/Foo_Bar".
        intent.putExtra(Intent.EXTRA_TEXT, baseUrl + "/wiki/" + myTitle.replace(" ", "_"))
        startActivity(Intent.createChooser(intent, "Compartir vía"))
    }

    fun saveFavorite() {
        // Hands over the WebView and the current TOC sections, then updates the menu so remove
        // appears in place of save.
        favoritesManager.save(myTitle, myWebView, tocController.sectionList)
        hideActionFavorite()
    }

    private fun removeFavorite() {
        favoritesManager.remove(myTitle)
        hideActionFavorite()
    }

    private fun findOnPage() {
        // The search action is hidden while the find view is open; the detach listener below shows
        // it again.
        searchItem.isVisible = false
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Buscar en página"


// perform set on query text listener event
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The first submit of a non-empty query starts a highlighted search; later submits
                // move forward to the next match until the text changes.
                if (query.isNotEmpty()) if (!findStarted) {
                    myWebView.findAllAsync(query); findStarted = true
                    try {
                        // setFindIsUp is looked up by reflection; if it is missing or throws, the
                        // error is ignored and the search still runs.
                        val m = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                        m.invoke(myWebView, true)
                    } catch (_: Throwable) {
                    }
                } else myWebView.findNext(true)
                // Returning false lets SearchView go on with its default submit handling.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Every change restarts the search, and an empty query also turns the find state
                // off through reflection. Resetting findStarted makes the next submit start a
                // fresh search.
                myWebView.findAllAsync(query)
                if (query.isEmpty()) try {
                    val m = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                    m.invoke(myWebView, false)
                } catch (_: Throwable) {
                }
                findStarted = false
                return true
            }
        })

        searchView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
            }

            override fun onViewDetachedFromWindow(view: View) {
                // Runs when the find view closes, bringing the search action back.
                searchItem.isVisible = true
            }
        })

        // Closing the view clears the find state; returning false lets SearchView finish its
        // normal close.
        searchView.setOnCloseListener {
            try {
                val method = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                method.invoke(myWebView, false)
            } catch (_: Throwable) {
            }
            false
        }
    }

    /**
     * Opens the dialog with only a null placeholder row and then requests the links; the
     * WikiApiHelper callback in onCreate swaps that row for the results.
     */
    private fun showLangLinks() {
        langlinkList.clear()
        langlinkList.add(null)
        builder = MaterialAlertDialogBuilder(this)
        builder.setTitle("En otros idiomas")
        @SuppressLint("InflateParams") val viewLang: View = layoutInflater.inflate(R.layout.lang_layout, null)
        val rvLanglinks = viewLang.findViewById<RecyclerView>(R.id.rvLanglinks)
        val mLayoutManager = LinearLayoutManager(this)
        rvLanglinks.layoutManager = mLayoutManager
        rvLanglinks.itemAnimator = DefaultItemAnimator()
        langAdapter = LangAdapter(langlinkList)
        rvLanglinks.adapter = langAdapter
        rvLanglinks.addOnItemTouchListener(RecyclerItemClickListener(this,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        // Each tapped row opens its URL outside the app.
                        val langlink = langlinkList[position]
                        val url = langlink!!.url
                        openBrowser(url)
                    }
                }))
        builder.setView(viewLang)
        builder.setNegativeButton("Cerrar") { dialogInterface, _ -> dialogInterface.dismiss() }
        dialog = builder.create()
        dialog.show()
        wikiApi.fetchLangLinks(myTitle)
    }

    /**
     * Links that are neither wiki pages, edits nor forum threads open in a browser only after the
     * user confirms.
     */
    private fun openExternalLink(url: String) {
        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setMessage("El enlace al que intentas acceder dirige a un sitio externo o una página especial. ¿Deseas abrirlo desde un navegador web?")
        alertDialog.setPositiveButton("Aceptar") { _, _ -> openBrowser(url) }
        alertDialog.setNegativeButton("Cancelar") { dialogInterface, _ -> dialogInterface.dismiss() }
        alertDialog.show()
    }

    private fun decreaseText() {
        // For example, 50 becomes 25 and is both applied to the WebView and saved; at 25 nothing
        // changes.
        if (textSize > 25) {
            textSize -= 25
            myWebView.settings.textZoom = textSize
            myTextSize.text = textSize.toString()
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val myEdit = sharedPref.edit()
            myEdit.putInt("textSize", textSize)
            myEdit.apply()
        }
    }

    private fun increaseText() {
        // For example, 225 becomes 250 and is applied and saved; at 250 nothing changes.
        if (textSize < 250) {
            textSize += 25
            myWebView.settings.textZoom = textSize
            myTextSize.text = textSize.toString()
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val myEdit = sharedPref.edit()
            myEdit.putInt("textSize", textSize)
            myEdit.apply()
        }
    }

    fun openBrowser(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, url.toUri())
        try {
            startActivity(browserIntent)
        } catch (e : ActivityNotFoundException) {
            Snackbar.make(swipeLayout,"Aplicación no encontrada",Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        }
    }

    private fun hideActionFavorite() {
        // Waits one second, then shows exactly one of save or remove based on the favorite status;
        // with no title, neither item is changed.
        Utils.delay(1000, object : Utils.DelayCallback {
            override fun afterDelay() {
                if (myTitle.isNotEmpty()) {
                    val isFavorite = favoritesManager.isFavorite(myTitle)
                    if (isFavorite) {
                        saveItem.isVisible = false
                        removeItem.isVisible = true
                    } else {
                        saveItem.isVisible = true
                        removeItem.isVisible = false
                    }
                }
            }
        })
    }

    internal fun showFailConnection() {
        isLoading(false)
        // With a page already shown, only a snackbar appears and the content stays visible; before
        // any page, the full-screen no-connection view appears.
        if (myTitle.isNotEmpty()) {
            val msg = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
            Snackbar.make(swipeLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        } else noConnectionView.visibility = View.VISIBLE
    }

    private val commonCSS: String?
        get() {
            // The style and script getters all reread "mypref" on each call, so values stored
            // elsewhere are picked up at the next render.
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            return sharedPref.getString("estilos", "")
        }

    private val dayCSS: String?
        get() {
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            return sharedPref.getString("estilosdiurnos", "")
        }

    private val nightCSS: String?
        get() {
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            return sharedPref.getString("estilosnocturnos", "")
        }

    fun getJS(): String {
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
        return sharedPref.getString("scripts", "")!!
    }

    private fun createWebPrintJob(webView: WebView) {
        // Get a PrintManager instance
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // Slashes in the title become underscores and a fixed suffix is added; for example, "A/B"
        // gives "A_B - PrireDex.net".
        val jobName = myTitle.replace("/", "_") + " - PrireDex.net"

        // Get a print adapter instance
        val printAdapter: PrintDocumentAdapter = webView.createPrintDocumentAdapter(jobName)

        // Create a print job with name and adapter instance
        printManager.print(
            jobName,
            printAdapter,
            PrintAttributes.Builder().build()
        )
    }

    private fun startDownload(url: String, contentDisposition: String?, mimetype: String?) {
        // A new thread creates the destination first, then starts an asynchronous OkHttp request
        // whose callback copies the response body into it.
        object : Thread() {
            override fun run() {
                try {
                    val msg = "Descargando..."
                    Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
                    val outputStream : OutputStream?
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val contentResolver = contentResolver
                        val values = ContentValues()
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, URLUtil.guessFileName(url, contentDisposition, mimetype))
                        // The extension is everything from the last '.' in the URL, and the match
                        // is case-sensitive. Files ending in .gif, .jpg, .png or .svg go to
                        // Pictures, .ogg to Music, .webm to Movies, and anything else to
                        // Downloads.
                        val extension = url.substring(url.lastIndexOf("."))
                        values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype)
                        val externalUri: Uri = when (extension) {
                            ".gif" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            ".jpg" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            ".png" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            ".svg" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            ".ogg" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC)
                                contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            ".webm" -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                                contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
                            }
                            else -> {
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
                            }
                        }
                        // The stream opened here is closed by the use block in onResponse.
                        outputStream = contentResolver.openOutputStream(externalUri)
                    } else {
                        // Before Q, the file is created directly in the public Downloads folder
                        // under the name guessed from the URL and headers.
                        val downloadsDirectory =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()
                        val file = File(downloadsDirectory, URLUtil.guessFileName(url, contentDisposition, mimetype))
                        outputStream = FileOutputStream(file)
                    }

                    val request: okhttp3.Request = okhttp3.Request.Builder()
                        .url(url)
                        .build()
                    val client = OkHttpClient()
                    client.newCall(request).enqueue(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            // A failed request is only logged; no message reaches the user.
                            e.printStackTrace()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Copy the downloaded body into the destination file
                            response.body?.byteStream()?.use { input ->
                                outputStream?.use { output -> input.copyTo(output) }
                            }
                            // The completion snackbar appears once the copy block has run.
                            Snackbar.make(coordinatorLayout, "Archivo descargado", Snackbar.LENGTH_LONG).
                            setAnchorView(fab).show()
                        }
                    })
                } catch (e: IOException) {
                    // Only IOException is caught; it covers errors while opening the destination
                    // stream.
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Hands the transfer to the system DownloadManager, which saves it under the public Downloads
     * folder and shows a notification when it completes.
     */
    private fun startDownloadOld(url: String?, contentDisposition: String?, mimetype: String?) {
        val msg = "Descargando..."
        Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        val request = DownloadManager.Request(Uri.parse(url))
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
        request.setVisibleInDownloadsUi(true)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(
            url, contentDisposition, mimetype))
        val dManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        dManager.enqueue(request)
    }

    /**
     * With permission already granted, the download starts at once. Otherwise a rationale dialog
     * comes first if the system asks for one, and the permission is then requested with request
     * code 100.
     */
    private fun checkPermissions(url: String?, contentDisposition: String?, mimetype: String?) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = android.app.AlertDialog.Builder(this)
                val message = "Para descargar imágenes de PrireDex a tu dispositivo debes habilitar " +
                        "todos los permisos requeridos por la aplicación."
                builder.setMessage(message)
                builder.setPositiveButton("Aceptar") { _, _ -> ActivityCompat.requestPermissions(this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE), 100) }
                builder.show()
            } else ActivityCompat.requestPermissions(this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
        } else startDownloadOld(url,contentDisposition,mimetype)
    }

    fun isUsingWIFI(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        var result = false
        // From API 23, Wi-Fi and Ethernet count as true and cellular as false. A missing network
        // or missing capabilities also gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val activeNetwork = connectivityManager.getNetworkCapabilities(network) ?: return false
            result = when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> false
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        } else {
            // Older APIs map the legacy network type the same way, returning from inside run; with
            // no active network, result stays false.
            connectivityManager.activeNetworkInfo?.run {
                when (type) {
                    ConnectivityManager.TYPE_WIFI -> return true
                    ConnectivityManager.TYPE_MOBILE -> return false
                    ConnectivityManager.TYPE_ETHERNET -> return true
                    else -> return false
                }
            }
        }
        return result
    }

    internal fun isLoading (loading:Boolean) {
        // Writes only when the state differs, so repeated calls with the same value leave the
        // refresh indicator alone.
        if (swipeLayout.isRefreshing != loading) swipeLayout.isRefreshing = loading
    }
}
