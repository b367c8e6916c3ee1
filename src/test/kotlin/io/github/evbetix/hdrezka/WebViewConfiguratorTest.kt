/*
 * Checks, under Robolectric, the WebViewClient installed on the app's WebView along with the
 * fullscreen container and the error overlay. Each test reads that client from the WebView's
 * shadow and calls its callbacks directly.
 */
package io.github.evbetix.hdrezka

import android.view.KeyEvent
import android.view.View
import android.webkit.WebViewClient
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewConfiguratorTest {
    private val app = startApp()
    /**
     * JUnit builds a new instance for each test, so every test gets its own app and client.
     */
    private val client = shadowOf(app.web).webViewClient

    @Test
    fun blockedRequestsGetAnEmptyResponse() {
        val blockedHost = client.shouldInterceptRequest(app.web, request("https://ads.doubleclick.net/x.js"))
        // A read of -1 means the returned response body is empty.
        assertEquals(-1, blockedHost!!.data.read())
        // A path containing ads is intercepted even on an allowed host.
        assertNotNull(client.shouldInterceptRequest(app.web, request("https://hdrezka.ag/ads/banner.js")))
        // Null lets the WebView load the page normally.
        assertNull(client.shouldInterceptRequest(app.web, request("https://hdrezka.ag/films/42-stub/")))
    }

    @Test
    fun onlyAllowedHostsLoad() {
        val refused = listOf("https://example.com/", "javascript:alert(1)", "intent://x#Intent;end")
        // True means the WebView does not load the URL; this covers a foreign host plus the
        // javascript and intent schemes.
        refused.forEach { assertTrue(it, client.shouldOverrideUrlLoading(app.web, request(it))) }
        assertFalse(client.shouldOverrideUrlLoading(app.web, request("https://rezka.ag/films/")))
        assertFalse(client.shouldOverrideUrlLoading(app.web, request("https://www.hdrezka.ag/")))
    }

    @Test
    fun customViewIsShownFullscreenUntilBack() {
        var hidden = false
        // The flag records that the hide callback ran when fullscreen was left.
        app.enterFullscreen { hidden = true }
        val container = app.findViewById<FrameLayout>(R.id.fullscreen_container)
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, container.childCount)

        app.press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, container.visibility)
        assertTrue(hidden)
    }

    @Test
    fun mainFrameErrorShowsOverlayAndRetryLoadsTheUrlAgain() {
        val error = error(WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)
        val url = "https://hdrezka.ag/films/42-stub/"
        val errorView = app.findViewById<View>(R.id.error_view)
        app.web.loadUrl(url)
        // A subframe error must leave the overlay hidden.
        client.onReceivedError(app.web, request("https://hdrezka.ag/frame.html", mainFrame = false), error)
        assertEquals(View.GONE, errorView.visibility)

        client.onReceivedError(app.web, request(url), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        app.click(R.id.error_retry)
        assertEquals(View.GONE, errorView.visibility)
        // Retry must reload the same URL requested earlier, not the failed subframe's.
        assertEquals(url, app.loadedUrl)
    }
}
