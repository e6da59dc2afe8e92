package net.priredex.www.priredex

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.SearchManager
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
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
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONException
import org.jsoup.Jsoup

class MainActivity : DrawerActivity() {
    private lateinit var appBarLayout : BottomAppBar
    private lateinit var fRequestQueue: RequestQueue
    private lateinit var sharedPref: SharedPreferences
    private lateinit var mBottomSheetBehavior : BottomSheetBehavior<View>
    private lateinit var sections: RecyclerView
    private lateinit var toCAdapter: ToCAdapter
    private lateinit var myTextSize : TextView
    private lateinit var fab : FloatingActionButton
    private lateinit var builder : AlertDialog.Builder
    private lateinit var dialog : AlertDialog
    private lateinit var searchItem : MenuItem
    private lateinit var removeItem : MenuItem
    private lateinit var saveItem : MenuItem

    private lateinit var swipeLayout: SwipeRefreshLayout
    internal lateinit var myWebView: WebView
    internal lateinit var myTitleBar: TextView
    private lateinit var searchView : SearchView
    private lateinit var topMenu : Menu
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var noConnectionView : RelativeLayout

    private var html = ""
    internal var myTitle = ""
    private var textSize = 0
    private var isOnline = true
    private var fromReload = false
    private var region = 0
    private var flag = false
    private var disableImages = false
    private var nightMode = false
    private var sectionList: MutableList<Section?> = ArrayList()
    private val langlinkList: MutableList<Langlink?> = ArrayList()
    private var historyList: MutableList<HistoryItem> = ArrayList()
    private var pageToLoad = "PrireDex"
    internal var lastTitle = ""
    internal var section = ""
    private var userCanEdit = true
    private var noSections = false

    private val baseUrl = "https://www.priredex.net"
    private val tOCHeader = Section("Índice","",10)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        noConnectionView = findViewById(R.id.noConnection)
        coordinatorLayout = findViewById(R.id.coordinatorLayout)
        appBarLayout = findViewById(R.id.bottom_app_bar)
        nightMode = BaseActivity.nightMode
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE )
        textSize = sharedPref.getInt("textSize",100)
        disableImages = sharedPref.getBoolean("disableImages", false)
        region = sharedPref.getInt("regionSelection",R.id.noneRadio)

        val intent = intent
        if (intent.hasExtra("page")) pageToLoad = intent.getStringExtra("page").toString()
        if (sharedPref.contains("savedPage")) {
            pageToLoad = sharedPref.getString("savedPage","")as String
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val myEdit = sharedPref.edit()
            myEdit.remove("savedPage")
            myEdit.apply()
        }

        setTopBar()
        setBottomBar()
        setSettingsBottomSheet()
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
        val volleyS : VolleyS
        volleyS = VolleyS.getInstance(applicationContext)!!
        fRequestQueue = volleyS.requestQueue

        setTOC()
        loadPage(pageToLoad)
    }

    override fun onResume() {
        super.onResume()
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE )
        val disabledImages = sharedPref.getBoolean("disableImages", false)
        val nightMode = sharedPref.getBoolean("nightMode", false)
        val selectedRegion = sharedPref.getInt("regionSelection",R.id.noneRadio)
        if (nightMode != this.nightMode || disabledImages != disableImages || selectedRegion != region) {
            recreateMain(myTitle)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra("page")) {
            pageToLoad = intent.getStringExtra("page").toString()
            if (intent.hasExtra("fromEdit")) {
                recreateMain(pageToLoad)
            } else loadPage(pageToLoad)
        }
    }

    private fun recreateMain(pageToKeep : String) {
        sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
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
                R.id.find -> topMenu.performIdentifierAction(R.id.action_find, 0)
                R.id.lang -> if (myTitle.isNotEmpty()) showLangLinks()
                R.id.setting -> {
                    if (mBottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                        mBottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    } else mBottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
                R.id.share -> if (myTitle.isNotEmpty()) shareLink()
                R.id.top -> myWebView.scrollTo(0,0)
            }
            false
        }

        // Initializing the ToC FAB
        fab = findViewById(R.id.tocButton)
        fab.setOnClickListener{
            (findViewById<View>(R.id.drawer_layout_toc) as DrawerLayout).openDrawer(GravityCompat.END)
        }
    }

    private fun setTOC() {
        // Initializing the ToC RecyclerView
        sections = findViewById(R.id.rvSections)
        val mLayoutManager = LinearLayoutManager(applicationContext)
        sections.layoutManager = mLayoutManager
        sections.itemAnimator = DefaultItemAnimator()

        val drawerLayoutToC = findViewById<View>(R.id.drawer_layout_toc) as DrawerLayout
        drawerLayoutToC.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                if (sectionList.size > 1) {
                    toCAdapter.setData(sectionList)
                    toCAdapter.notifyDataSetChanged()
                } else if (!noSections) requestTOCOnline()
            }

            override fun onDrawerClosed(drawerView: View) {
            }
        })

        sectionList.add(tOCHeader)
        toCAdapter = ToCAdapter(sectionList)
        sections.adapter = toCAdapter
        sections.addOnItemTouchListener(RecyclerItemClickListener(applicationContext,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        val res = sectionList[position]!!
                        val anchor = res.anchor
                        if (isOnline)  myWebView.loadUrl("javascript:var element = document.getElementById(\""
                                + anchor + "\");if (element != null) {   element.scrollIntoView();}") else {
                            if (myWebView.url != null) {
                                val firstSplit = myWebView.url!!.replace("#.+".toRegex(), "")
                                myWebView.loadUrl(firstSplit + "#" + anchor)
                            }
                        }
                        drawerLayoutToC.closeDrawer(GravityCompat.END)
                    }
                }))
    }

    fun requestTOCOnline() {
        if (myTitle.isNotEmpty()) {
            clearTOC()
            val url = "$baseUrl/api.php?action=parse&format=json&formatversion=2&prop=sections&redirects=&page=" +
                    Uri.encode(myTitle)
            val req = JsonObjectRequest(Request.Method.GET, url, null, { response ->
                try {
                    val parse = response.getJSONObject("parse")
                    val sections = parse.getJSONArray("sections")
                    val len = sections.length()
                    if (len == 0) noSections = true
                    for (i in 0 until len) {
                        val res = sections.getJSONObject(i)
                        val line = res.getString("line")
                        val html = "<(\\w|/)+>".toRegex()
                        val stripped = html.replace(line, "")
                        val anch = res.getString("anchor")
                        when (res.getInt("toclevel")) {
                            1 -> sectionList.add(Section(stripped, anch, 0))
                            2 -> sectionList.add(Section(stripped, anch, 1))
                            3 -> sectionList.add(Section(stripped, anch, 2))
                        }
                    }
                    toCAdapter.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }) {
                sectionList.removeAt(1)
                toCAdapter.notifyItemRemoved(1)
                if (checkFavorite(myTitle)) requestTOCOffline()
            }
            fRequestQueue.add(req)
        }
    }

    private fun setWebView() {
        myWebView = findViewById(R.id.mainWebView)

        // Navigates back inside the WebView while it has history
        val callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                myWebView.goBack()
            }
        }
        onBackPressedDispatcher.addCallback(this,callback)

        myWebView.setBackgroundColor(Color.TRANSPARENT)
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        myWebView.setDownloadListener {url, _, contentDisposition, mimetype,_ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startDownload(url,contentDisposition, mimetype)
            } else checkPermissions(url,contentDisposition,mimetype)
        }

        myWebView.webViewClient = CustomWebViewClient { canGoBack -> callback.isEnabled = canGoBack }
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.builtInZoomControls = true
        myWebView.settings.displayZoomControls = false
        myWebView.settings.defaultTextEncodingName = "utf-8"
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.textZoom = textSize
        myWebView.settings.allowFileAccess = true
        myWebView.settings.loadsImagesAutomatically = true
        if (disableImages) myWebView.settings.loadsImagesAutomatically = false
        WebView.setWebContentsDebuggingEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            myWebView.setOnScrollChangeListener(View.OnScrollChangeListener { _: View?, _, scrollY: Int, _, oldScrollY: Int ->
                mScrolledDistance = scrollY - oldScrollY
                val currentScrollY = myWebView.scrollY
                when {
                    currentScrollY == 0 -> {
                        // Show the bottom bar
                        if (!mControlsVisible) {
                            val animator = ValueAnimator.ofInt(0, resources.getDimensionPixelSize(R.dimen.bottom_bar_height))
                            animator.addUpdateListener {  valueAnimator ->
                                swipeLayout.setPadding(0,0,0,valueAnimator.animatedValue as Int)
                            }
                            animator.duration = 200
                            animator.start()
                            appBarLayout.performShow(true)
                            mControlsVisible = true
                        }
                    }
                    mScrolledDistance > mHideThreshold && mControlsVisible -> {
                        // Hide the bottom bar
                        val animator = ValueAnimator.ofInt(resources.getDimensionPixelSize(R.dimen.bottom_bar_height), 0)
                        animator.addUpdateListener { valueAnimator ->
                            swipeLayout.setPadding(0, 0, 0, valueAnimator.animatedValue as Int)
                        }
                        animator.duration = 200
                        animator.start()
                        appBarLayout.performHide(true)
                        mControlsVisible = false
                    }
                    mScrolledDistance <= -20 && !mControlsVisible -> {
                        // Show the bottom bar
                        val animator = ValueAnimator.ofInt(0, resources.getDimensionPixelSize(R.dimen.bottom_bar_height))
                        animator.addUpdateListener { valueAnimator ->
                            swipeLayout.setPadding(0, 0, 0, valueAnimator.animatedValue as Int)
                        }
                        animator.duration = 200
                        animator.start()
                        appBarLayout.performShow(true)
                        mControlsVisible = true
                    }
                }
            })
    }

    private fun setSettingsBottomSheet() {
        // init the bottom sheet behavior
        mBottomSheetBehavior = BottomSheetBehavior.from((findViewById(R.id.bottom_sheet) as View))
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
        searchView = searchMenuItem.actionView as SearchView
        saveItem = menu.findItem(R.id.action_save)
        removeItem = menu.findItem(R.id.action_remove)
        searchItem = menu.findItem(R.id.action_search)
        searchMenuItem.isVisible = false
        saveItem.isVisible = false
        removeItem.isVisible = false
        hideActionFavorite()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_search) goToSearch()
        if (myTitle.isNotEmpty()) {
            if (id == R.id.action_find) findOnPage()
            if (id == R.id.action_refresh) reloadPage()
            if (id == R.id.action_browser) {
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
        return super.onOptionsItemSelected(item)
    }

    private fun loadPage(page : String) {
        if (DetectConnection.checkInternetConnection(this)) {
            noConnectionView.visibility = View.GONE
            isLoading(true)
            if (page == "Aleatoria") getRandom() else if (page == "Pokerandom") getPokeRandom()
            else requestPageOnline(page)
        }
        else if (checkFavorite(page)) {
            isLoading(true)
            requestPageOffline(page)
        }
        else showFailConnection()
    }

    fun loadLink(url: String) {
        val isNetworkAvailable = DetectConnection.checkInternetConnection(applicationContext)
        if (isNetworkAvailable) {
            if (url.contains("$baseUrl/wiki/") && !url.contains("Especial:")) {
                var page = url.substring(url.lastIndexOf("wiki/") + 5)
                page = Uri.decode(page)
                page = page.replace("%26", "&").replace("_", " ")
                if (page.contains("Archivo:")) {
                    val intent = Intent(applicationContext, ImageActivity::class.java)
                    intent.putExtra("image", page.substring(8))
                    startActivity(intent)
                } else if (url.contains("Categor%C3%ADa:")) {
                    val intent = Intent(applicationContext, CategoryActivity::class.java)
                    intent.putExtra("category", page)
                    startActivity(intent)
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) loadPage(page) else {
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.putExtra("page", page)
                        startActivity(intent)
                    }
                }
            } else if (url.contains("action=edit")) {
                if (userCanEdit) {
                    var thisSection = url.substring(url.lastIndexOf("section=") + 8)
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
                val firstSplit = "&t=.+".toRegex()
                val replFirst = firstSplit.replace(page, "")
                val intent = Intent(applicationContext, MainActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("page", replFirst)
                startActivity(intent)
            } else openExternalLink(url)
        } else {
            if (url.contains("$baseUrl/wiki/")) {
                var page = url.substring(url.lastIndexOf("wiki/") + 5)
                page = Uri.decode(page)
                page = page.replace("_"," ")
                if (checkFavorite(page)) {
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
                    val firstSplit = myWebView.url!!.replace("#.+".toRegex(), "")
                    myWebView.loadUrl(firstSplit + "#" + ref)
                }
            }
        }
    }

    private fun requestPageOnline(reqPage: String) {
        var page = reqPage
        if (page.contains("#")) {
            val secSplit = "#.+".toRegex()
            val firstSplit = ".+#".toRegex()
            section = firstSplit.replace(page, "")
            page = secSplit.replace(page, "")
        }
        val completeURL = "$baseUrl/api.php?action=wikidexpage&format=json&formatversion=2&title=" + Uri.encode(page)
        val realPage = page
        val wikidexpage = JsonObjectRequest(Request.Method.GET, completeURL, null, { response ->
            isOnline = true
            try {
                val myPage = response.getJSONObject("wikidexpage")
                clearTOC()
                Thread {
                    try {
                        val sections = myPage.getJSONArray("sections")
                        val len = sections.length()
                        if (len == 0) noSections = true
                        for (i in 0 until len) {
                            val res = sections.getJSONObject(i)
                            val line = res.getString("line")
                            val html = "<(\\w|/)+>".toRegex()
                            val stripped = html.replace(line, "")
                            val anch = res.getString("anchor")
                            when (res.getInt("toclevel")) {
                                1 -> sectionList.add(Section(stripped, anch, 0))
                                2 -> sectionList.add(Section(stripped, anch, 1))
                                3 -> sectionList.add(Section(stripped, anch, 2))
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }.start()
                myTitle = myPage.getString("title")
                val title = myPage.optString("displaytitle")

                if (title.isEmpty()) {
                    myTitleBar.text = myTitle
                } else {
                    val doc = Jsoup.parse(title)
                    val regionContainer = doc.selectFirst(".regional-lang-switch")
                    val prefix = regionContainer?.previousSibling()?.toString()?.trim() ?: ""
                    val latinAmericaText = doc.selectFirst("[lang=es-ES]")
                    val spainText = doc.selectFirst("[lang=es-419]")
                    val latinDisplay = latinAmericaText?.text() ?: ""
                    val spainDisplay = spainText?.text() ?: ""
                    if (regionContainer == null) myTitleBar.text = title.trim()
                    else {
                        val fullName = when (region) {
                            R.id.haRadio -> spainDisplay
                            R.id.esRadio -> latinDisplay
                            else -> {
                                val slash = if (latinDisplay.isNotEmpty() && spainDisplay.isNotEmpty()) "/"
                                else ""
                                "$spainDisplay$slash$latinDisplay"
                            }
                        }
                        myTitleBar.text = "$prefix$fullName"
                    }
                }
                userCanEdit = myPage.getBoolean("userCanEdit")
                val categories = myPage.getJSONArray("categories")
                val categorySection = StringBuilder()
                for (i in 0 until categories.length()) {
                    val cat = categories.getJSONObject(i).getString("category")
                    val catNoDash = cat.replace("_", " ")
                    categorySection.append("<li><a class='category-button' href='/wiki/Categoría:").append(cat).append("'>").append(catNoDash).append("</a></li>")
                }
                html = myPage.getString("text")
                html = html.replace("<table", "<div style='overflow-x:auto; overflow-y:hidden; text-align:center;'>" +
                        "<table").replace("</table>", "</table></div>")
                val youtubeRegex = "<div class=\"youtube\" data-youtubevid=\"(.+)\" style=\"width:300px;height:233px;position:relative\"></div>".toRegex()
                html = youtubeRegex.replace(html, "<div class='youtube' data-youtubevid='$1' " +
                        "style='width:300px;height:233px;position:relative'><iframe type='text/html' " +
                        "width='300px' height='233px' src='//www.youtube.com/embed/$1?iv_load_policy=3&amp;rel=0' " +
                        "frameborder='0' allowfullscreen=''></iframe></div>")
                if (myTitle.contains("Discusión:")) {
                    val article = myTitle.replace("Discusión:", "")
                    html = "<a href='/wiki/$article'>Regresar a la página '${myTitle.replace("Discusión:", "")}'.</a>$html"
                }
                if (disableImages) html = html.replace("<img", "<img style='display:none'")
                if (isUsingWIFI()) html = html.replace("loading='lazy'", "")

                val css = when (nightMode) {
                    true -> nightCSS!!
                    else -> dayCSS!!
                }
                val langTag = when (region) {
                    R.id.esRadio -> "class = 'wd_langv_es-ES'"
                    R.id.haRadio -> "class = 'wd_langv_es-419'"
                    else -> "class = 'wd_langv_es'"
                }

                html = "<!DOCTYPE html><html><head>" +
                        "<meta charset='utf-8'>" +
                        "<title>$myTitle</title>" +
                        "<script type='text/javascript'> function appendText(extraStr) {   " +
                        "document.getElementsByClassName('related-container')[0].innerHTML = " +
                        "extraStr; }</script>" +
                        "<style>$css</style>" +
                        "<style>$cSS</style>" +
                        "</head><body $langTag>$html<div class='related-container'></div>" +
                        "<div style='margin-bottom:${resources.getDimensionPixelSize(R.dimen.bottom_bar_height)/2}px'>" +
                        "<ul class='gallery category-container'>" + categorySection + "</ul></div></body></html>"

                myWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8",
                        baseUrl + "/wiki/" + Uri.encode(myTitle).replace("%20", "_"))
                noConnectionView.visibility = View.GONE
                isLoading(false)
                hideActionFavorite()
                if (myPage.has("redirects")) {
                    val redirects = myPage.getJSONArray("redirects")
                    if (redirects.length() > 0) {
                        val redObject = redirects.getJSONObject(0)
                        if (redObject.has("tofragment")) {
                            val secRedirect = redObject.getString("tofragment")
                            section = Uri.encode(secRedirect.replace(" ", "_"))
                            section = section.replace("%", ".")
                        }
                    }
                }
                // Scroll to the requested section once the page has rendered
                if (section != "") Utils.delay(2000, object : Utils.DelayCallback {
                    override fun afterDelay() {
                        myWebView.loadUrl("javascript:var element = document.getElementById(\""
                                + section + "\");if (element != null) {   element.scrollIntoView();}")
                        section = ""
                    }
                })
                if (myTitle != "PrireDex") saveHistory()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, { error ->
            if (error is TimeoutError) {
                if (checkFavorite(realPage)) requestPageOffline(realPage)
                else showFailConnection()
            }
        })
        fRequestQueue.add(wikidexpage)
    }

    private fun getRandom() {
        val url = "$baseUrl/api.php?action=query&format=json&list=random&rnnamespace=0&rnlimit=1"
        val wikidexpage = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            try {
                val page = response.getJSONObject("query").getJSONArray("random").getJSONObject(0)
                pageToLoad = page.getString("title")
                requestPageOnline(pageToLoad)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, { error ->
            if (error is TimeoutError) showFailConnection()
        })
        fRequestQueue.add(wikidexpage)
    }

    private fun getPokeRandom() {
        val url = "$baseUrl/api.php?action=query&list=categorymembers&format=json&cmtype=page" +
                "&cmprop=title&cmtitle=Categor%C3%ADa:Lista_de_Pok%C3%A9mon_por_nombre&cmlimit=max"

        val wikidexpage = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            try {
                val query = response.getJSONObject("query").getJSONArray("categorymembers")
                val page = query.getJSONObject(Random().nextInt(query.length()))
                pageToLoad = page.getString("title")
                requestPageOnline(pageToLoad)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, { error ->
            if (error is TimeoutError) showFailConnection()
        })
        fRequestQueue.add(wikidexpage)
    }

    private fun getRelatedPages(page : String) {
        val url = "$baseUrl/api.php?action=query&format=json&formatversion=2&prop=pageimages%7Cpageprops&piprop=thumbnail&pithumbsize=400&ppprop=description&pilimit=3&generator=search&gsrsearch=morelike%3A" +
                Uri.encode(page) + "&gsrnamespace=0&gsrlimit=3" +
                "&gsrqiprofile=classic_noboostlinks&uselang=content&smaxage=86400&maxage=86400"
        val wikidexpage = JsonObjectRequest(Request.Method.GET, url, null, { response ->
            try {
                val cards = StringBuilder("<h2>Páginas relacionadas</h2>")
                val query = response.getJSONObject("query").getJSONArray("pages")
                val size = query.length()
                for (i in 0 until size) {
                    val obj = query.getJSONObject(i)
                    var thumbnail = "https://images.wikidexcdn.net/mwuploads/priredex/d/da/latest/20081011120239/" +
                            "Imagen_no_disponible.svg"
                    val title = obj.getString("title")
                    // The cards are HTML that ends up inside a single-quoted JavaScript string
                    val jsTitle = escapeHtml(title).replace("\\", "\\\\").replace("'", "\\'")

                    if (obj.has("thumbnail")) {
                        val thumbObject = obj.getJSONObject("thumbnail")
                        thumbnail = thumbObject.getString("source")
                    }
                    thumbnail = escapeHtml(encodeCssUrl(thumbnail))
                    cards.append("<a href=\"/wiki/").append(jsTitle).append("\">")
                        .append("<div class=\"related-card\">")
                        .append("<div class=\"related-image nodarkmode\" style=\"background-image: url(\\'")
                        .append(thumbnail)
                        .append("\\');\"></div>")
                        .append("<span class=\"related-title\" style=\"color:white !important\">").append(jsTitle).append("</span>")
                        .append("</div></a>")
                }
                myWebView.loadUrl("javascript:appendText('$cards')")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, { error ->
            if (error is TimeoutError) showFailConnection()
        })
        fRequestQueue.add(wikidexpage)
    }

    private fun escapeHtml(text: String): String {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;").replace("%", "&#37;")
    }

    private fun encodeCssUrl(url: String): String {
        return url.replace("\\", "%5C").replace("'", "%27").replace("\"", "%22")
            .replace("(", "%28").replace(")", "%29").replace(" ", "%20")
            .replace("\n", "%0A").replace("\r", "%0D")
    }

    private fun requestPageOffline(reqFav: String) {
        isOnline = false
        myTitle = reqFav
        myTitleBar.text = myTitle
        val fileSaved = filesDir.absolutePath + File.separator + reqFav.replace("/", "__") + ".mht"
        noConnectionView.visibility = View.GONE
        myWebView.loadUrl("file://$fileSaved")
        requestTOCOffline()
        hideActionFavorite()
        isLoading(false)
        val info = "Estás leyendo una versión sin conexión de este artículo"
        Snackbar.make(swipeLayout, info, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
    }

    private fun goToSearch() {
        val isNetworkAvailable = DetectConnection.checkInternetConnection(applicationContext)
        if (isNetworkAvailable) startActivity(Intent(applicationContext, SearchActivity::class.java))
        else {
            val msg = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
            Snackbar.make(swipeLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        }
    }

    private fun reloadPage() {
        fromReload = true
        if (myTitle.isNotEmpty()) loadPage(myTitle) else loadPage(pageToLoad)
    }

    private fun shareLink() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, myTitle)
        intent.putExtra(Intent.EXTRA_TEXT, baseUrl + "/wiki/" + myTitle.replace(" ", "_"))
        startActivity(Intent.createChooser(intent, "Compartir vía"))
    }

    fun saveFavorite() {
        if (sectionList.size > 1) saveToc()
        val fileSaved = filesDir.absolutePath + File.separator + myTitle.replace("/", "__") + ".mht"
        myWebView.saveWebArchive(fileSaved)
        hideActionFavorite()
    }

    private fun saveToc() {
        val fileSaved = filesDir.absolutePath + File.separator + myTitle.replace("/", "__") + ".srl"
        val historyFile = File(fileSaved)
        try {
            val fos = FileOutputStream(historyFile)
            val oos = ObjectOutputStream(fos)
            oos.writeObject(sectionList)
            fos.close()
            if (!historyFile.exists()) historyFile.mkdirs()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun removeFavorite() {
        val fileSaved = filesDir.absolutePath + File.separator + myTitle.replace("/", "__") + ".mht"
        val fdelete = File(fileSaved)
        fdelete.delete()
        val tocSaved = filesDir.absolutePath + File.separator + myTitle.replace("/", "__") + ".srl"
        val fdTOC = File(tocSaved)
        fdTOC.delete()
        hideActionFavorite()
    }

    private fun findOnPage() {
        searchItem.isVisible = false
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = "Buscar en página"


// perform set on query text listener event
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (query.isNotEmpty()) if (!flag) {
                    myWebView.findAllAsync(query); flag = true
                    try {
                        val m = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                        m.invoke(myWebView, true)
                    } catch (_: Throwable) {
                    }
                } else myWebView.findNext(true)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                myWebView.findAllAsync(query)
                if (query.isEmpty()) try {
                    val m = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                    m.invoke(myWebView, false)
                } catch (_: Throwable) {
                }
                flag = false
                return true
            }
        })

        searchView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(arg0: View) {
            }

            override fun onViewDetachedFromWindow(arg0: View) {
                searchItem.isVisible = true
            }
        })

        searchView.setOnCloseListener {
            try {
                val method = WebView::class.java.getMethod("setFindIsUp", Boolean::class.javaPrimitiveType)
                method.invoke(myWebView, false)
            } catch (_: Throwable) {
            }
            false
        }
    }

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
        val mAdapter = LangAdapter(langlinkList)
        rvLanglinks.adapter = mAdapter
        rvLanglinks.addOnItemTouchListener(RecyclerItemClickListener(this,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        val res = langlinkList[position]
                        val url = res!!.url
                        openBrowser(url)
                    }
                }))
        builder.setView(viewLang)
        builder.setNegativeButton("Cerrar") { dialogInterface, _ -> dialogInterface.dismiss() }
        dialog = builder.create()
        dialog.show()
        val langURL = "$baseUrl/api.php?action=parse&format=json&formatversion=2&prop=langlinks&page=" + Uri.encode(myTitle)
        val priredexLanglinks = JsonObjectRequest(Request.Method.GET, langURL, null, { response ->
            try {
                langlinkList.removeAt(0)
                mAdapter.notifyItemRemoved(0)
                val parse = response.getJSONObject("parse")
                val langs = parse.getJSONArray("langlinks")
                for (i in 0 until langs.length()) {
                    val lang = langs.getJSONObject(i)
                    val langCode = lang.getString("lang")
                    val langName = when (langCode) {
                        "de" -> "Alemán (PokéWiki)"
                        "en" -> "Inglés (Bulbapedia)"
                        "fr" -> "Francés (Poképédia)"
                        "it" -> "Italiano (Pokémon Central Wiki)"
                        "ja" -> "Japonés (Pokémon Wiki)"
                        "zh" -> "Chino (52Poké Wiki)"
                        else -> lang.getString("langname")

                    }
                    val langUrl = lang.getString("url")
                    val langTitle = lang.getString("title")
                    langlinkList.add(Langlink(langName, langUrl, langTitle))
                }
                mAdapter.notifyDataSetChanged()

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, eb@{ error ->
            langlinkList.removeAt(0)
            mAdapter.notifyItemRemoved(0)
            if (error is TimeoutError) return@eb showFailConnection()
        })
        fRequestQueue.add(priredexLanglinks)
    }

    private fun openExternalLink(url: String) {
        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setMessage("El enlace al que intentas acceder dirige a un sitio externo o una página especial. ¿Deseas abrirlo desde un navegador web?")
        alertDialog.setPositiveButton("Aceptar") { _, _ -> openBrowser(url) }
        alertDialog.setNegativeButton("Cancelar") { dialogInterface, _ -> dialogInterface.dismiss() }
        alertDialog.show()
    }

    private fun decreaseText() {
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
        val iBrow = Intent(Intent.ACTION_VIEW, url.toUri())
        try {
            startActivity(iBrow)
        } catch (e : ActivityNotFoundException) {
            Snackbar.make(swipeLayout,"Aplicación no encontrada",Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        }
    }

    internal fun requestTOCOffline() {
        if (checkToCFile(myTitle)) {
            clearTOC()
            var savedObject: MutableList<Section?> = ArrayList()
            val tocSaved = filesDir.absolutePath + File.separator + myTitle.replace("/", "__") + ".srl"
            val historyFile = File(tocSaved)
            try {
                val fis = FileInputStream(historyFile)
                val ois = ObjectInputStream(fis)
                @Suppress("UNCHECKED_CAST")
                savedObject = ois.readObject() as MutableList<Section?>
                fis.close()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }
            sectionList = savedObject
            if (savedObject.isNotEmpty()) {
                toCAdapter.setData(sectionList)
                toCAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun hideActionFavorite() {
        Utils.delay(1000, object : Utils.DelayCallback {
            override fun afterDelay() {
                if (myTitle.isNotEmpty()) {
                    val isFavorite = checkFavorite(myTitle)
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

    fun checkFavorite(title: String): Boolean {
        val fileSaved = filesDir.absolutePath + File.separator + title.replace("/", "__") + ".mht"
        return File(fileSaved).exists()
    }

    private fun checkToCFile(title: String): Boolean {
        val tocSaved = filesDir.absolutePath + File.separator + title.replace("/", "__") + ".srl"
        return File(tocSaved).exists()
    }

    private fun saveHistory() {
        val thread = Thread {
            historyList = ArrayList()
            val gson = Gson()
            sharedPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
            val json = sharedPref.getString("History", "").toString()
            if (json != "") {
                val type = object : TypeToken<MutableList<HistoryItem>>() {}.type
                historyList = gson.fromJson(json, type)
            }
            val df = SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", Locale("es", "ES"))
            val date = df.format(Date())
            if (historyList.size == 100) historyList.removeAt(historyList.size - 1)
            if (myTitle.isNotEmpty()) {
                val historyItem = HistoryItem(myTitle, date)
                historyList.add(0, historyItem)
            }
            val listSize = historyList.size
            for (i in 1 until listSize) {
                if (historyList[i].title == myTitle) {
                    historyList.removeAt(i)
                    break
                }
            }
            val myEdit = sharedPref.edit()
            myEdit.putString("History", gson.toJson(historyList))
            myEdit.apply()
        }
        thread.start()
    }

    private fun showFailConnection() {
        isLoading(false)
        if (myTitle.isNotEmpty()) {
            val msg = "¡Parece que no estás conectado a Internet! Por favor conéctate y vuelve a intentarlo"
            Snackbar.make(swipeLayout, msg, Snackbar.LENGTH_LONG).setAnchorView(fab).show()
        } else noConnectionView.visibility = View.VISIBLE
    }

    private val cSS: String?
        get() {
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
                        outputStream = contentResolver.openOutputStream(externalUri)
                    } else {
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
                            e.printStackTrace()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            // Copy the downloaded body into the destination file
                            response.body?.byteStream()?.use { input ->
                                outputStream?.use { output -> input.copyTo(output) }
                            }
                        }
                    })
                    Snackbar.make(coordinatorLayout, "Archivo descargado", Snackbar.LENGTH_LONG).
                    setAnchorView(fab).show()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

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

    private var mControlsVisible = true
    private var mScrolledDistance = 0
    private var mHideThreshold = 50

    internal fun clearTOC() {
        noSections = false
        sections.layoutManager!!.scrollToPosition(0)
        sectionList.clear()
        sectionList.add(tOCHeader)
        toCAdapter.setData(sectionList)
        toCAdapter.notifyDataSetChanged()

    }

    private fun isLoading (loading:Boolean) {
        if (swipeLayout.isRefreshing != loading) swipeLayout.isRefreshing = loading
    }

    fun extractTextByLang(html: String, langCode: String): String? {
        val element = Jsoup.parse(html).selectFirst("[lang=$langCode]")
        return element?.text()
    }

    inner class CustomWebViewClient(private val onUpdateBackStatus : (Boolean) -> Unit) : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            loadLink(url)
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            onUpdateBackStatus(view.canGoBack())
            if (lastTitle != myTitle) {
                view.evaluateJavascript(getJS(), null)
                lastTitle = myTitle
                if (!url.lowercase(Locale.getDefault()).contains(".mht")) {
                    if (myTitle != "PrireDex") getRelatedPages(myTitle)
                    if (checkFavorite(myTitle) && isUsingWIFI()) saveFavorite()
                }
            }
            if (fromReload) {
                view.evaluateJavascript(getJS(), null)
                fromReload = false
            }
        }
    }
}
