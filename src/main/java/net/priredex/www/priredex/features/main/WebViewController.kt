/*
 * Wraps the article WebView: it configures the settings, sends every link the page tries to open
 * to onUrlIntercepted instead of navigating, and reports finished loads to onPageFinished. On API
 * 23 and up, scrolling hides or shows the bottom app bar while animating the refresh layout's
 * bottom padding to match. A stack of page titles backs the system back button:
 * pushNavigationStack adds titles, and the back callback pops the latest and hands it to the
 * caller. The callback is enabled only while titles remain. The other methods are thin calls into
 * the WebView for loading HTML, file or javascript: URLs, running scripts and find-in-page.
 */
package net.priredex.www.priredex.features.main

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomappbar.BottomAppBar

import kotlin.collections.ArrayDeque

import net.priredex.www.priredex.R

class WebViewController(
    private val context:           Context,
    private val webView:           WebView,
    private val swipeLayout:       SwipeRefreshLayout,
    private val appBar:            BottomAppBar,
    private val resources:         Resources,
    private val onUrlIntercepted:  (url: String) -> Unit,
    private val onPageFinished:    (url: String) -> Unit,
) {
    private val pageNavigationStack = ArrayDeque<String>()

    private var backCallback: OnBackPressedCallback? = null
    private var mControlsVisible = true
    /**
     * Holds the change in scrollY from the latest scroll event only, not a running total.
     */
    private var mScrolledDistance = 0
    private val hideThreshold = 50

    fun configure(textSize: Int, disableImages: Boolean) {
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        webView.webViewClient = InternalWebViewClient()

        webView.settings.apply {
            javaScriptEnabled       = true
            builtInZoomControls     = true
            displayZoomControls     = false
            defaultTextEncodingName = "utf-8"
            setDomStorageEnabled(true)
            textZoom                = textSize
            allowFileAccess         = true
            loadsImagesAutomatically = !disableImages
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Hide the bottom bar when scrolling down, show it again when scrolling up or back at the top
            webView.setOnScrollChangeListener { view, _, scrollY, _, oldScrollY ->
                mScrolledDistance = scrollY - oldScrollY
                // The branches are tried in order, so reaching the top shows the bar first.
                // Otherwise a single step down of more than 50 pixels hides it, as 100 to 170
                // gives 70, and a step up of 20 or more shows it, as 170 to 150 gives -20.
                when {
                    view.scrollY == 0 ->
                        if (!mControlsVisible) {
                            // Padding equal to the bar height keeps the content's end above the
                            // bar while it is shown.
                            animateBottomPadding(0, resources.getDimensionPixelSize(R.dimen.bottom_bar_height))
                            appBar.performShow(true)
                            mControlsVisible = true
                        }
                    mScrolledDistance > hideThreshold && mControlsVisible -> {
                        animateBottomPadding(resources.getDimensionPixelSize(R.dimen.bottom_bar_height), 0)
                        appBar.performHide(true)
                        mControlsVisible = false
                    }
                    mScrolledDistance <= -20 && !mControlsVisible -> {
                        animateBottomPadding(0, resources.getDimensionPixelSize(R.dimen.bottom_bar_height))
                        appBar.performShow(true)
                        mControlsVisible = true
                    }
                }
            }
        }
    }

    // Back presses pop the page navigation stack and hand the previous page to onNavigateBack.
    fun registerBackCallback(dispatcher: OnBackPressedDispatcher, owner: LifecycleOwner, onNavigateBack: (String) -> Unit) {
        // Starts disabled so back presses go to other handlers until a title is pushed.
        backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                val prevTitle = pageNavigationStack.removeLastOrNull() ?: return
                // Disables itself once the stack is empty, so the next back press falls through to
                // the other handlers.
                isEnabled = pageNavigationStack.isNotEmpty()
                onNavigateBack(prevTitle)
            }
        }
        dispatcher.addCallback(owner, backCallback!!)
    }

    fun pushNavigationStack(title: String) {
        pageNavigationStack.addLast(title)
        // Pushes made before registerBackCallback leave the callback disabled until the next push,
        // because backCallback is still null at that point.
        backCallback?.isEnabled = pageNavigationStack.isNotEmpty()
    }

    fun loadHtml(html: String, baseUrl: String, historyUrl: String) {
        // historyUrl becomes the history entry for this load, and baseUrl resolves the page's
        // relative links and resources.
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", historyUrl)
    }

    fun loadFileUrl(path: String) {
        webView.loadUrl("file://$path")
    }

    fun evaluateJs(script: String) {
        webView.evaluateJavascript(script, null)
    }

    fun loadJsUrl(script: String) {
        webView.loadUrl("javascript:$script")
    }

    fun scrollToTop() { webView.scrollTo(0, 0) }
    fun findAllAsync(query: String) { webView.findAllAsync(query) }
    fun findNext(forward: Boolean) { webView.findNext(forward) }
    fun getNavigationStackSize(): Int = pageNavigationStack.size

    private fun animateBottomPadding(from: Int, to: Int) {
        // Each animation frame sets the current value as the bottom padding, moving from `from` to
        // `to` over 200 ms.
        ValueAnimator.ofInt(from, to).apply {
            addUpdateListener { animator ->
                swipeLayout.setPadding(0, 0, 0, animator.animatedValue as Int)
            }
            duration = 200
            start()
        }
    }

    private inner class InternalWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            this@WebViewController.onUrlIntercepted(request.url.toString())
            // Returning true stops the WebView from loading the URL itself, so navigation is left
            // entirely to the callback.
            return true
        }
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            this@WebViewController.onPageFinished(url)
        }
    }
}
