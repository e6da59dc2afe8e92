/*
 * Hosts a web page editor in a WebView for the page named by the launch intent, then hands control
 * back to MainActivity. loadEditor builds the edit URL from the "page" and "section" extras and
 * starts the refresh spinner. MyBrowser sets loaded when a resource URL containing
 * "prop=revisions" is requested. MyWebChromeClient waits for full progress: with loaded set it
 * calls injectCSS, whose delayed task clears loaded and sets canSave. The next full-progress
 * callback with canSave set opens MainActivity and finishes this activity. The two flags make the
 * steps run in this order, once each per cycle.
 */
package net.priredex.www.priredex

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
import java.io.InputStream

class EditActivity : BaseActivity() {
    private lateinit var myWebView: WebView
    /**
     * Filled by loadEditor from the "page" extra and passed back to MainActivity unchanged when
     * the editor returns.
     */
    private var currentPage: String? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    /**
     * Becomes true only in the delayed task at the end of injectCSS; the next 100% progress
     * callback consumes it to leave the editor.
     */
    private var canSave = false
    /**
     * Set by MyBrowser when a revisions request is seen and cleared by the delayed task, so CSS
     * injection happens once per such load.
     */
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)

        val titulo = findViewById<TextView>(R.id.textTitle)
        titulo.text = "Editor"
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        swipeLayout = findViewById(R.id.swipeToRefresh)
        // Pulling down only dismisses the spinner; it does not reload the editor.
        swipeLayout!!.setOnRefreshListener {
            if (swipeLayout!!.isRefreshing) {
                swipeLayout!!.isRefreshing = false
            }
        }
        myWebView = findViewById(R.id.webView)
        myWebView.setBackgroundColor(Color.TRANSPARENT)
        val webSettings = myWebView.settings
        // injectCSS drives the page through javascript: URLs, which run only with JavaScript
        // enabled.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        myWebView.webChromeClient = MyWebChromeClient()
        myWebView.webViewClient = MyBrowser()
        loadEditor()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come first so that loadEditor reads the extras of the new intent instead
        // of the ones this activity was first started with.
        setIntent(intent)
        loadEditor()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress == 100 && loaded) {
                try {
                    injectCSS()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // canSave is reset before startActivity so that repeated 100% callbacks cannot launch
            // MainActivity twice.
            if (newProgress == 100 && canSave) {
                canSave = false
                val intent = Intent(applicationContext, MainActivity::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                intent.putExtra("page", currentPage)
                intent.putExtra("fromEdit", true)
                startActivity(intent)
                finish()
            }
        }
    }

    private fun injectCSS() {
        try {
            // The stylesheet is Base64 encoded so it can sit inside a JavaScript string literal
            // without escaping quotes or newlines; window.atob decodes it in the page.
            val inputStream: InputStream = assets.open("style.css")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            val encoded: String = Base64.encodeToString(buffer, Base64.NO_WRAP)
            myWebView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)})()")
            // Clicks the first element with class 'anonymous' on the page.
            myWebView.loadUrl("javascript:(function(){" +
                    "document.getElementsByClassName('anonymous')[0].click();" +
                    "})()")
            // After 2000 ms the spinner is hidden and the WebView shown, but only if the spinner
            // is still running; canSave and loaded are switched regardless.
            Handler(Looper.getMainLooper()).postDelayed({
                if (swipeLayout!!.isRefreshing) {
                    swipeLayout!!.isRefreshing = false
                    myWebView.visibility = View.VISIBLE
                }
                canSave = true
                loaded = false
            }, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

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

        override fun onLoadResource(view: WebView?, url: String?) {
            // Any resource URL containing "prop=revisions" marks the editor as loaded, whatever
            // page requested it.
            if (url != null) {
                if (url.contains("prop=revisions")) {
                    loaded = true
                }
            }
            super.onLoadResource(view, url)
        }
    }

    private fun loadEditor() {
        if (!swipeLayout!!.isRefreshing) {
            swipeLayout!!.isRefreshing = true
        }
        // The "page" extra is required: the !! below throws if it is absent.
        currentPage = intent.getStringExtra("page")
        val section = intent.getStringExtra("section")
        // Spaces become underscores before encoding, and Uri.encode also escapes "/", so "A B/C"
        // becomes "A_B%2FC"; the section goes after "#/editor/" unencoded.
        myWebView.loadUrl("https://www.priredex.net/index.php?title=" + Uri.encode(currentPage!!.replace(" ", "_")) + "&mobileaction=toggle_view_mobile#/editor/" + section)
    }
}
