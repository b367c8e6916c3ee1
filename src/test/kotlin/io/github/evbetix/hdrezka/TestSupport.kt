/*
 * Test helpers that act on MainActivity and read results from the WebView shadow: the last loaded
 * URL and the last evaluated script. Queued main-thread work runs when idle or idleFor drain the
 * main looper. press, click, answerScript, pageMessage and pick drain it before returning, while
 * tap, enterFullscreen and pageFinished leave that to the test.
 */
package io.github.evbetix.hdrezka

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Drives MainActivity under Robolectric as a user and the page would.

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Each call builds a new activity in the same application, so settings and resume entries stored
 * earlier in a test carry over.
 */
fun startApp(): MainActivity {
    // A device's clock has run for a while before the app starts.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    // setup() takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Advances the clock and runs work that falls due within that span, such as work posted with a
 * delay.
 */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

val MainActivity.web: WebView get() = findViewById(R.id.web_view)
val MainActivity.loadedUrl: String get() = shadowOf(web).lastLoadedUrl
/**
 * Only the latest script is kept, so checks must follow each action.
 */
val MainActivity.lastScript: String get() = shadowOf(web).lastEvaluatedJavascript

/** Answers the last script that asked for a result, as the page would. */
fun MainActivity.answerScript(result: String) {
    // Answers the callback of the latest evaluateJavascript call; the result is a JSON literal, so
    // a string needs its own quotes.
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(result)
    idle()
}

fun MainActivity.press(keyCode: Int) {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle()
}

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

/**
 * Down and up share one timestamp and fall at (250, 200) by default.
 */
fun MainActivity.tap(x: Float = 250f, y: Float = 200f) {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
}

/**
 * Calls the WebView's chrome client as the page would on entering fullscreen; onHidden runs when
 * the app reports the view gone.
 */
fun MainActivity.enterFullscreen(view: View = View(this), onHidden: () -> Unit = {}) =
    shadowOf(web).webChromeClient.onShowCustomView(
        view,
        object : WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() = onHidden()
        },
    )

fun MainActivity.pageFinished(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

/** A message posted by the page through tvHost, as WebBridge's listener receives it. */
fun MainActivity.pageMessage(json: String) {
    // Reaches the private webBridge field and handleMessage by reflection, so renaming either one
    // breaks these helpers.
    val bridge = MainActivity::class.java.getDeclaredField("webBridge").apply { isAccessible = true }.get(this)
    WebBridge::class.java.getDeclaredMethod("handleMessage", String::class.java)
        .apply { isAccessible = true }
        .invoke(bridge, json)
    idle()
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.items(): List<String> = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

fun AlertDialog.pick(position: Int) {
    // Clicks with no view and uses the position as the id.
    listView.performItemClick(null, position, position.toLong())
    idle()
}

/**
 * WebViewConfigurator reads only the URL and the main-frame flag of a request.
 */
fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun error(code: Int) = object : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription() = "failed"
}

/**
 * The subtitle is empty, so PlaybackTracker saves it as null.
 */
fun progress(time: Int, finished: Boolean = false) =
    """{"type":"progress","url":"https://hdrezka.ag/films/42-stub/","title":"Stub Film","content_id":"42",""" +
        """"kind":"series","season":"1","episode":"2","translator":"7","subtitle":"","time":$time,""" +
        """"duration":7200,"finished":$finished}"""
