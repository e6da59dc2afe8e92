/*
 * Opens a page's web editor in a WebView and, once the editor has loaded, returns the user to
 * MainActivity on a later completed load. loadEditor builds the editor URL from the "page" and
 * "section" extras and starts the spinner. MyBrowser sets loaded when a request containing
 * "prop=revisions" passes. MyWebChromeClient then calls injectCSS at full progress, and injectCSS
 * arms canSave 2000 ms later. The two inner clients and the delayed task share the loaded and
 * canSave flags, and both flags are checked on each progress event.
 */
package net.priredex.www.priredex.features.edit

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.priredex.www.priredex.R
import net.priredex.www.priredex.core.BaseActivity
import net.priredex.www.priredex.features.main.MainActivity

class EditActivity : BaseActivity() {

    /**
     * Page title from the "page" extra, refreshed by every loadEditor call and sent back to
     * MainActivity.
     */
    private var currentPage: String? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    private var myWebView: WebView? = null
    /**
     * Set by onLoadResource and cleared by onProgressChanged or the delayed task; it triggers the
     * stylesheet injection.
     */
    private var loaded: Boolean = false
    /**
     * Armed only by injectCSS's delayed task; while set, the next progress of 100 leaves the
     * editor.
     */
    private var canSave: Boolean = false

    @SuppressLint("SetJavaScriptEnabled", "WrongConstant")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.textTitle)
        toolbarTitle.setText("Editor")
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        swipeLayout = findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        // Pulling only clears the spinner; it does not reload the page.
        swipeLayout!!.setOnRefreshListener {
            if (swipeLayout!!.isRefreshing) {
                swipeLayout!!.isRefreshing = false
            }
        }

        myWebView = findViewById<WebView>(R.id.webView)
        myWebView!!.setBackgroundColor(Color.TRANSPARENT)
        val webSettings = myWebView!!.settings
        // JavaScript is required for the javascript: URLs that injectCSS loads.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        myWebView!!.webChromeClient = MyWebChromeClient()
        myWebView!!.webViewClient = MyBrowser()
        loadEditor()
    }
    /**
     * setIntent is needed because loadEditor reads the extras through intent; without it the old
     * page would load again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // The new page's first full load is not the end of an edit
        canSave = false
        loadEditor()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            super.onProgressChanged(view, progress)
            // Runs only after a request containing "prop=revisions" has been seen, so the
            // stylesheet is injected once the editor has fetched page content rather than on every
            // finished load. loaded is cleared at once, so further progress events at 100 before
            // the next such request inject nothing more.
            if (progress == 100 && loaded) {
                loaded = false
                try {
                    injectCSS()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // For example, after the 2000 ms delay a load reaching 100 starts MainActivity with
            // the page title and fromEdit=true.
            if (progress == 100 && canSave) {
                canSave = false
                val intent = Intent(applicationContext, MainActivity::class.java)
                // Below API 26 the intent carries no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                intent.putExtra("page", currentPage)
                intent.putExtra("fromEdit", true)
                startActivity(intent)
                // finish takes the editor off the back stack, so Back does not return to it.
                finish()
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    private inner class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        /**
         * Called for every resource request, so any URL containing the text sets the flag, even a
         * script or XHR URL.
         */
        override fun onLoadResource(view: WebView?, url: String?) {
            if (url != null && url.contains("prop=revisions")) {
                loaded = true
            }
            super.onLoadResource(view, url)
        }
    }

    /**
     * The "page" extra must be present, because the !! throws on a missing one; swipeLayout and
     * myWebView must already be set up in onCreate.
     */
    private fun loadEditor() {
        if (!swipeLayout!!.isRefreshing) {
            swipeLayout!!.isRefreshing = true
        }

        currentPage = intent.getStringExtra("page")
        // A missing section is concatenated as the text "null".
        val section = intent.getStringExtra("section")

        // For example, "Main Page/Sub" becomes "Main_Page/Sub" and then "Main_Page%2FSub", since
        // Uri.encode also escapes "/".
        val encodedTitle = Uri.encode(currentPage!!.replace(" ", "_"))
        // The editor path sits after #, so it stays on the client and is not part of the server
        // request.
        val url = "https://www.priredex.net/index.php?title=" + encodedTitle +
                "&mobileaction=toggle_view_mobile#/editor/" + section
        myWebView!!.loadUrl(url)
    }

    private fun injectCSS() {
        try {
            val inputStream = assets.open("style.css")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            // NO_WRAP keeps the output on one line without quotes, so it fits inside the
            // single-quoted JavaScript string.
            val encoded = Base64.encodeToString(buffer, Base64.NO_WRAP)
            myWebView!!.loadUrl(
                    "javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var style = document.createElement('style');" +
                            "style.type = 'text/css';" +
                            // Let the browser Base64-decode the stylesheet
                            "style.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(style)" +
                            "})()"
            )
            // If no element has class 'anonymous', the script fails inside the page and no
            // exception reaches this try.
            myWebView!!.loadUrl("javascript:(function(){document.getElementsByClassName('anonymous')[0].click();})()")
            // Give the injected scripts time to apply before showing the page
            val handler = Handler(Looper.getMainLooper())
            // After 2000 ms the spinner stops, the view is shown, and loaded is reset again so a
            // request seen meanwhile injects nothing more; canSave then arms the return to
            // MainActivity.
            handler.postDelayed({
                // The view is made visible only if the spinner is still running at this point.
                if (swipeLayout!!.isRefreshing) {
                    swipeLayout!!.isRefreshing = false
                    myWebView!!.visibility = View.VISIBLE
                }
                canSave = true
                loaded = false
            }, 2000)
        } catch (e: Exception) {
            // If the asset cannot be opened, no delayed task is posted, so canSave stays false.
            e.printStackTrace()
        }

    }
}
