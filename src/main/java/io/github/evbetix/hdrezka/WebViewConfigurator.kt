/*
 * Prepares a WebView for the site: configure turns on JavaScript, DOM storage and autoplay,
 * accepts cookies including third-party ones, and installs a client that filters navigations and
 * requests plus a chrome client that hosts the page's fullscreen view. Load events reach the owner
 * through four callbacks that are read when each event arrives, so the setters work before or
 * after configure. Fullscreen state is customView together with its callback: onShowCustomView
 * fills both and shows the container, exitFullscreen empties both and hides it.
 */
package io.github.evbetix.hdrezka

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import java.io.ByteArrayInputStream

/**
 * Sets up the web view for the site: settings and cookies, the navigation guard, request
 * ad blocking, load events and the page's fullscreen video in [fullscreenContainer].
 */
class WebViewConfigurator(
    private val webView: WebView,
    private val fullscreenContainer: FrameLayout,
    rules: Rules,
    private val adBlocker: AdBlocker,
) {
    private val navigationGuard = NavigationGuard(rules.allowedHosts)
    /**
     * Each callback starts as a no-op, so events that arrive before its setter runs are dropped.
     */
    private var onPageStarted: (String) -> Unit = {}
    private var onPageError: (WebResourceError, String) -> Unit = { _, _ -> }
    private var onHttpError: (Int, String) -> Unit = { _, _ -> }
    private var onPageFinished: (String) -> Unit = {}
    /**
     * Set and cleared together; customView not null means fullscreen.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** True while the page's custom (fullscreen) view is shown. */
    val isFullscreen: Boolean
        get() = customView != null

    fun setOnPageStarted(callback: (String) -> Unit) {
        onPageStarted = callback
    }

    fun setOnPageError(callback: (WebResourceError, String) -> Unit) {
        onPageError = callback
    }

    fun setOnHttpError(callback: (Int, String) -> Unit) {
        onHttpError = callback
    }

    fun setOnPageFinished(callback: (String) -> Unit) {
        onPageFinished = callback
    }

    fun configure() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        webView.webViewClient = object : WebViewClient() {
            // True cancels the navigation, so only URLs the guard allows load inside the view.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !navigationGuard.isAllowed(request.url.toString())

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // A blocked request gets an empty answer instead of reaching the network.
                if (!adBlocker.isBlocked(request.url)) return null
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                onPageStarted(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                onPageFinished(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts and other subresources are ignored; only main-frame
                // failures reach onPageError, such as a host lookup failure of the start page.
                if (request.isForMainFrame) onPageError(error, request.url.toString())
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // Likewise, only main-frame HTTP errors are passed on, with their status code,
                // e.g. 404.
                if (request.isForMainFrame) onHttpError(errorResponse.statusCode, request.url.toString())
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // A second fullscreen request while one is shown is refused by reporting the new
                // view hidden at once; the first view stays.
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                fullscreenContainer.addView(
                    view,
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
                fullscreenContainer.visibility = View.VISIBLE
            }

            override fun onHideCustomView() {
                // The page leaving fullscreen takes the same path as the app leaving it.
                exitFullscreen()
            }
        }
    }

    /** Takes the custom view out and tells the page that it has gone. */
    fun exitFullscreen() {
        // Does nothing when not fullscreen, so a second call has no effect.
        val view = customView ?: return
        val callback = customViewCallback
        // Fields are cleared before the page is told, so if onCustomViewHidden leads back into
        // onHideCustomView, that call finds customView null and returns.
        customView = null
        customViewCallback = null
        fullscreenContainer.removeView(view)
        fullscreenContainer.visibility = View.GONE
        // Focus goes back to the web view so that key presses reach the page again.
        webView.requestFocus()
        callback?.onCustomViewHidden()
    }
}
