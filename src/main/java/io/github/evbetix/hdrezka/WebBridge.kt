package io.github.evbetix.hdrezka

import android.util.Log
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONObject

/**
 * Page -> Android callback channel. The page posts small JSON messages here
 * (playback state, fullscreen, watch progress).
 *
 * Backed by androidx.webkit.addWebMessageListener on the 'tvHost' host object,
 * injected only for the allowed origins, and accepted only from the main frame.
 * Callbacks are posted to the web view's thread.
 */
class WebBridge(
    private val webView: WebView,
    origins: Set<String>,
    private val onPlaybackChanged: (playing: Boolean) -> Unit,
    private val onFullscreenToggle: () -> Unit,
    private val onFullscreenState: (fullscreen: Boolean) -> Unit,
    private val onProgress: (progress: JSONObject) -> Unit
) {

    private val allowedOrigins: Set<String> = origins

    /** Returns true when the host object was installed successfully. */
    fun install(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false
        }
        return try {
            WebViewCompat.addWebMessageListener(
                webView,
                HOST_OBJECT,
                allowedOrigins
            ) { _, message, _, isMainFrame, _ ->
                if (!isMainFrame) return@addWebMessageListener
                // Messages without string data are ignored.
                val data = message.data ?: return@addWebMessageListener
                handleMessage(data)
            }
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "addWebMessageListener failed", e)
            false
        }
    }

    private fun handleMessage(raw: String) {
        val message = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            return
        }
        // A missing type reads as "" and, like any unknown type, is ignored.
        when (message.optString("type")) {
            "playback" -> {
                // A missing "playing" field counts as not playing.
                val playing = message.optBoolean("playing", false)
                // post() defers the callback to the web view's queue, so it runs after this
                // listener returns.
                webView.post { onPlaybackChanged(playing) }
            }
            "fullscreen" -> webView.post { onFullscreenToggle() }
            "fullscreenState" -> {
                val fullscreen = message.optBoolean("fullscreen", false)
                webView.post { onFullscreenState(fullscreen) }
            }
            "progress" -> webView.post { onProgress(message) }
        }
    }

    private companion object {
        const val TAG = "WebBridge"
        const val HOST_OBJECT = "tvHost"
    }
}
