/*
 * Turns remote-control key-down events into JavaScript calls on hooks the page defines on window.
 * Each call is guarded so that a missing hook does nothing. handle() returns true for the keys it
 * consumes, which lets the caller fall back to default handling for all other keys. The seek
 * distance is read from SettingsStore on every press. Activation waits for the page's answer and
 * then either calls the keyboard callback or sends a synthetic F key.
 */
package io.github.evbetix.hdrezka

import android.view.KeyEvent
import android.webkit.WebView

/**
 * Translation of remote-control keys into page navigation, playback commands
 * and synthetic keys.
 */
class TvKeyMapper(
    private val webView: WebView,
    private val settings: SettingsStore,
    private val onShowKeyboard: () -> Unit = {}
) {
    fun handle(event: KeyEvent): Boolean {
        // Key-up and other actions are not consumed, so they reach the default handling.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            // Arrow keys are consumed on every auto-repeat, so holding a direction keeps moving
            // focus.
            KeyEvent.KEYCODE_DPAD_UP -> navigate("up")
            KeyEvent.KEYCODE_DPAD_DOWN -> navigate("down")
            KeyEvent.KEYCODE_DPAD_LEFT -> navigate("left")
            KeyEvent.KEYCODE_DPAD_RIGHT -> navigate("right")
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                // Repeats are not filtered here, so holding the key with a 10-second step seeks
                // back another 10 seconds on each repeat.
                seek(-settings.seekStepSeconds)
                true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                seek(settings.seekStepSeconds)
                true
            }
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // Acts only on the first press, so holding the key toggles once instead of
                // flickering, but the repeats are still consumed.
                if (event.repeatCount == 0) togglePlayback()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                if (event.repeatCount == 0) play()
                true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                if (event.repeatCount == 0) pause()
                true
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                if (event.repeatCount == 0) stop()
                true
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                if (event.repeatCount == 0) activate()
                true
            }
            else -> false
        }
    }

    fun togglePlayback() = evaluateMedia("toggle")
    fun play() = evaluateMedia("play")
    fun pause() = evaluateMedia("pause")
    fun stop() = evaluateMedia("stop")

    fun seek(seconds: Int) {
        // A negative value seeks backward.
        evaluate("if(window.__tvMedia)window.__tvMedia('seek',$seconds);")
    }

    private fun evaluateMedia(action: String) {
        // The action is quoted into the script and comes only from the four fixed literals above.
        evaluate("if(window.__tvMedia)window.__tvMedia('$action');")
    }

    private fun navigate(direction: String): Boolean {
        evaluate("if(window.__tvNav)window.__tvNav('$direction');")
        return true
    }

    private fun activate(): Boolean {
        // Yields 'none' when the hook is missing or returns a falsy value. The callback receives
        // the result JSON-encoded, so contains() matches the word inside the quotes.
        webView.evaluateJavascript("(window.__tvActivate && window.__tvActivate()) || 'none'") { result ->
            val outcome = result ?: ""
            when {
                outcome.contains("editable") -> onShowKeyboard()
                // A fullscreen target is toggled with a synthetic 'f' key press.
                outcome.contains("fullscreen") -> sendKey(KeyEvent.KEYCODE_F)
            }
        }
        // Returns before the page has answered, because the callback runs later.
        return true
    }

    /** Dispatches a synthetic down/up key pair straight into the web view. */
    private fun sendKey(keyCode: Int) {
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    private fun evaluate(script: String) {
        // Wraps every script in a try/catch function so that page errors are swallowed, and
        // discards the result.
        webView.evaluateJavascript("(function(){try{$script}catch(e){}})()", null)
    }
}
