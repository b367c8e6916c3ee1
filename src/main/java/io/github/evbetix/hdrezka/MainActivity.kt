package io.github.evbetix.hdrezka

import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Hosts one WebView and routes everything around it: remote-control keys, fullscreen touch
 * gestures, a slide-in drawer, an error overlay with automatic and manual mirror switching, and
 * resuming saved playback. Page state reaches it through WebBridge callbacks and the
 * configurator's page callbacks.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The helpers and views below are assigned in onCreate, and later methods use them without
     * checks; updateDrawerLabels alone guards two of them with isInitialized.
     */
    private lateinit var settings: SettingsStore
    private lateinit var resumeStore: ResumeStore
    private lateinit var playbackTracker: PlaybackTracker
    private lateinit var rules: Rules
    private lateinit var remoteRules: RemoteRules
    private lateinit var mirrorManager: MirrorManager
    private lateinit var webBridge: WebBridge
    private lateinit var uiFilter: UiFilter
    private lateinit var keyMapper: TvKeyMapper
    private lateinit var configurator: WebViewConfigurator

    private lateinit var webView: WebView
    private lateinit var errorView: View
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var menuButton: ImageButton
    private lateinit var drawerLayer: View
    private lateinit var drawerScrim: View
    private lateinit var drawerPanel: View
    private lateinit var drawerResume: TextView
    private lateinit var drawerSearch: TextView
    private lateinit var drawerMirror: TextView
    private lateinit var drawerAbout: TextView

    /**
     * Kept so that showSettings does not open a second dialog and so dispatchKeyEvent leaves keys
     * to the dialog while it shows; the callback given to SettingsDialog.show can replace it.
     */
    private var settingsDialog: AlertDialog? = null
    /**
     * elapsedRealtime of the last BACK on the start page; a second BACK within
     * EXIT_CONFIRM_TIMEOUT_MS finishes the activity.
     */
    private var lastBackPressAt = 0L
    /**
     * The page's own fullscreen as reported by the bridge, separate from
     * configurator.isFullscreen; each page start clears it.
     */
    private var pageFullscreen = false
    /**
     * Set by onPageError and cleared on page start, so onPageFinished keeps the overlay up for a
     * load that failed.
     */
    private var pageHadError = false
    private var drawerOpen = false
    /**
     * True while the bridge reports playback; together with menuRevealedByTouch it decides whether
     * the menu button shows.
     */
    private var videoPlaying = false
    private var menuRevealedByTouch = false
    /**
     * Index into drawerItems of the entry that holds D-pad focus while the drawer is open.
     */
    private var drawerIndex = 0
    /**
     * Time of the last automatic mirror switch, used to debounce switches in onPageError.
     */
    private var lastMirrorSwitchElapsed = 0L
    /**
     * Entry whose page is loading; applyPendingResume consumes it once a finished URL matches its
     * page.
     */
    private var pendingResume: ResumeEntry? = null
    /**
     * Set by the retry button so the next real page finish clears the history that still holds the
     * blank page.
     */
    private var retryResetPending = false
    /**
     * List order is the D-pad order in the drawer; hidden entries are skipped when moving focus.
     */
    private val drawerItems = ArrayList<View>()
    /**
     * Main-thread handler for all delayed menu and tap runnables; onDestroy removes every pending
     * one.
     */
    private val menuHandler = Handler(Looper.getMainLooper())
    private val hideMenuRunnable = Runnable {
        menuRevealedByTouch = false
        updateMenuButton()
    }
    /**
     * 0 means no first tap is waiting to pair into a double tap.
     */
    private var lastFullscreenTapAt = 0L
    private var fullscreenTapX = 0f
    private var fullscreenTapY = 0f
    private var fullscreenTapMoved = false
    /**
     * While true, dispatchTouchEvent consumes every event until the gesture's UP or CANCEL.
     */
    private var swallowFullscreenTap = false
    /**
     * Posted on a first tap and removed by a second tap, a drag or a page start, so only a lone
     * tap toggles playback.
     */
    private val fullscreenSingleTapRunnable = Runnable { keyMapper.togglePlayback() }
    /**
     * Runs PLAYBACK_STOP_DELAY_MS after a pause report, unless playback resumes first.
     */
    private val showMenuOnPauseRunnable = Runnable {
        videoPlaying = false
        menuRevealedByTouch = false
        updateMenuButton()
    }
    /**
     * Built once, on first use, and cached, so window.__tvSettings holds the settings from that
     * moment; later changes reach the page through applyJsSettings, which runs after each
     * injection.
     */
    private val tvKeysJs: String by lazy {
        "window.__tvSettings=${jsSettings()};window.__tvKeysSource=true;\n" +
            assets.open(TV_KEYS_ASSET).bufferedReader().use { it.readText() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)
        resumeStore = ResumeStore(this)
        playbackTracker = PlaybackTracker(resumeStore)
        remoteRules = RemoteRules(this)
        // Cached remote rules win; the bundled rules are used only when loadCached returns null.
        rules = remoteRules.loadCached() ?: Rules.load(this)
        // The lambdas make the manager read the mirror mode and last mirror from settings on each
        // call and write the last mirror back.
        mirrorManager = MirrorManager(
            rules.startUrl,
            rules.mirrors,
            rules.allowedHosts,
            { settings.mirrorMode },
            { settings.lastMirror },
            { settings.lastMirror = it },
        )
        setContentView(R.layout.activity_main)
        // Draw edge-to-edge, keep the screen on and hide the system bars
        enableEdgeToEdge()
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()

        webView = findViewById(R.id.web_view)
        errorView = findViewById(R.id.error_view)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        menuButton = findViewById(R.id.menu_button)
        drawerLayer = findViewById(R.id.drawer_layer)
        drawerScrim = findViewById(R.id.drawer_scrim)
        drawerPanel = findViewById(R.id.drawer_panel)
        drawerResume = findViewById(R.id.drawer_resume)
        drawerSearch = findViewById(R.id.drawer_search)
        drawerMirror = findViewById(R.id.drawer_mirror)
        drawerAbout = findViewById(R.id.drawer_about)
        // Fills drawerItems and attaches the item listeners; updateResumeItem then shows or hides
        // the resume entry.
        setupDrawer()
        updateResumeItem()
        // The callback lets the key mapper bring up the soft keyboard.
        keyMapper = TvKeyMapper(webView, settings) { showKeyboard() }

        configurator = WebViewConfigurator(webView, fullscreenContainer, rules, AdBlocker(rules.adBlock))
        uiFilter = UiFilter(this, rules)

        // Register the document-start rules BEFORE the first page commits. If
        // the platform does not support it, fall back to injecting the filter
        // from onPageStarted.
        documentStartFilter = uiFilter.register(webView)
        // Bridge callbacks: playback state drives the menu button, a page request toggles
        // fullscreen, the page fullscreen flag is stored, and progress goes to playbackTracker for
        // saving.
        webBridge = WebBridge(
            webView,
            contentOrigins(),
            { onPlaybackChanged(it) },
            { toggleFullscreenFromPage() },
            { pageFullscreen = it },
            { playbackTracker.onProgress(it) },
        ).also { it.install() }

        // Clears the error state and the per-page menu state, so nothing from the previous page
        // carries over.
        configurator.setOnPageStarted {
            pageHadError = false
            hideError()
            resetMenuForPage()
            if (!documentStartFilter) uiFilter.inject(webView)
        }
        // Network error codes pass through unchanged.
        configurator.setOnPageError { error, url -> onPageError(error.errorCode, url) }
        // HTTP statuses are negated so they cannot collide with WebView error codes: 502 becomes
        // -502 and counts as a server failure in onPageError, while 404 becomes -404 and does not.
        configurator.setOnHttpError { code, url -> onPageError(-code, url) }
        // Runs for every finished load: the key script and current settings are injected again,
        // then a pending resume and the drawer labels are updated.
        configurator.setOnPageFinished { url ->
            if (!pageHadError) hideError()
            mirrorManager.onSuccess(url)
            // Leave the blank page left by the error retry out of the session
            // history, so BACK after a reload cannot return to nothing
            if (retryResetPending && url != ABOUT_BLANK) {
                retryResetPending = false
                webView.clearHistory()
            }
            if (!documentStartFilter) uiFilter.inject(webView)
            webView.evaluateJavascript(tvKeysJs, null)
            applyJsSettings()
            applyPendingResume(url)
            updateResumeItem()
            updateDrawerLabels()
        }
        // Runs after all callbacks are set, so the first page sees them.
        configurator.configure()

        findViewById<Button>(R.id.error_retry).setOnClickListener {
            hideError()
            mirrorManager.cancelStartup()
            // Retries the current URL, or the start URL when the WebView has none.
            val target = webView.url ?: rules.startUrl
            retryResetPending = true
            // Drop the failed URL from the session history by loading an empty
            // page first; the real page loads in a follow-up message
            webView.loadUrl(ABOUT_BLANK)
            webView.post { webView.loadUrl(target) }
        }
        findViewById<Button>(R.id.error_mirrors).setOnClickListener {
            showMirrorDialog(webView.url)
        }
        // BACK closes an open drawer first; otherwise handleBack picks the step.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerOpen) closeDrawer() else handleBack()
            }
        })

        // Refresh the remote rules in the background.
        remoteRules.fetchAsync(rules.remoteRulesUrl, rules.remoteRulesSha256)
        // A fresh launch picks the first page; after recreation the saved WebView state is
        // restored instead.
        if (savedInstanceState == null) {
            mirrorManager.beginStartup()
            val resume = resumeStore.latest()
            // With autoplay on, the saved page loads directly and the resume runs when it
            // finishes; otherwise the mirror's initial URL loads and a prompt offers the resume.
            if (resume != null && settings.autoplayResume) {
                pendingResume = resume
                mirrorManager.rememberAttempt(resume.url)
                webView.loadUrl(resume.url)
            } else {
                webView.loadUrl(mirrorManager.initialUrl())
                if (resume != null) showResumePrompt(resume)
            }
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    // Intercept at the Activity level: reliable where WebView focus can vary.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Error overlay owns all remote-control events until dismissed
        if (errorView.isVisible) return super.dispatchKeyEvent(event)
        // An open settings dialog gets the default dispatch, so the remapping below does not steal
        // its keys.
        if (settingsDialog?.isShowing == true) return super.dispatchKeyEvent(event)
        // With the drawer open, only the first press of up, down or select is handled; repeats and
        // other keys take the default path.
        if (drawerOpen) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> { moveDrawerFocus(-1); return true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> { moveDrawerFocus(1); return true }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        drawerItems.getOrNull(drawerIndex)?.performClick(); return true
                    }
                }
            }
            return super.dispatchKeyEvent(event)
        }
        // Menu, info and settings keys open settings whenever no drawer, dialog or error overlay
        // is showing.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_SETTINGS -> { showSettings(); return true }
            }
        }
        // Only the configurator's fullscreen is checked here. Left and right seek by the
        // configured step: with a step of 10 they call seek(-10) and seek(10). Held center repeats
        // are consumed so they never reach the page.
        if (configurator.isFullscreen && event.action == KeyEvent.ACTION_DOWN) {
            if (event.repeatCount == 0) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> { keyMapper.seek(-settings.seekStepSeconds); return true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { keyMapper.seek(settings.seekStepSeconds); return true }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> { keyMapper.togglePlayback(); return true }
                    // Swallow vertical D-pad presses in fullscreen
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> return true
                }
            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return true
            }
        }
        // Anything left goes to the key mapper, and to the default dispatch if the mapper declines
        // it.
        if (keyMapper.handle(event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Fullscreen taps are handled here, before any view, so they work whichever view is under the
     * finger.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Swallow the remainder of the second tap's gesture so it cannot start
        // a new sequence late and exit fullscreen a second time
        if (swallowFullscreenTap) {
            if (ev.actionMasked == MotionEvent.ACTION_UP ||
                ev.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                swallowFullscreenTap = false
                fullscreenGestureActive = false
            }
            return true
        }
        // Every new touch may reveal the auto-hidden menu button.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) onScreenTouched()
        // Fullscreen gestures are suspended over the bottom control zone so the
        // player controls work on touch screens too
        if (isFullscreenActive()) {
            // On a 1080 px tall display the zone starts below y 842.4, so gestures starting there
            // pass through to the player controls.
            val controlsZone = ev.y > resources.displayMetrics.heightPixels * FULLSCREEN_CONTROLS_ZONE
            val onMenuButton = menuButton.isVisible && isInsideView(menuButton, ev.x, ev.y)
            val startsHere = ev.actionMasked == MotionEvent.ACTION_DOWN && !controlsZone && !onMenuButton
            if (fullscreenGestureActive || startsHere) {
                if (startsHere) fullscreenGestureActive = true
                handleFullscreenGesture(ev)
                // Consume descendant events only during this gesture, so menu button clicks still work.
                val consume = fullscreenGestureActive || swallowFullscreenTap
                // The gesture ends with its UP or CANCEL, so the next one must again start outside
                // the zone and the menu button.
                if (ev.actionMasked == MotionEvent.ACTION_UP ||
                    ev.actionMasked == MotionEvent.ACTION_CANCEL
                ) {
                    fullscreenGestureActive = false
                }
                if (consume) return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * True from an accepted ACTION_DOWN until that gesture's UP or CANCEL.
     */
    private var fullscreenGestureActive = false

    /**
     * Covers the configurator's fullscreen as well as the page's own, as reported by the bridge.
     */
    private fun isFullscreenActive() = configurator.isFullscreen || pageFullscreen

    /**
     * Configurator fullscreen is left through the configurator; otherwise the page is asked to
     * leave its document fullscreen.
     */
    private fun exitFullscreenInternal() {
        if (configurator.isFullscreen) configurator.exitFullscreen()
        else webView.evaluateJavascript("if(document.exitFullscreen)document.exitFullscreen();", null)
    }

    // Double tap exits fullscreen on touch screens. A single tap toggles
    // playback after a short delay, cancelled when a second tap or a drag follows
    private fun handleFullscreenGesture(ev: MotionEvent) {
        if (drawerOpen) return
        // A touch on the menu button breaks any pending double tap.
        if (menuButton.isVisible && isInsideView(menuButton, ev.x, ev.y)) {
            lastFullscreenTapAt = 0L
            return
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (ev.y > resources.displayMetrics.heightPixels * FULLSCREEN_CONTROLS_ZONE) {
                    lastFullscreenTapAt = 0L
                    return
                }
                fullscreenTapX = ev.x
                fullscreenTapY = ev.y
                fullscreenTapMoved = false
                val now = SystemClock.elapsedRealtime()
                val delta = now - lastFullscreenTapAt
                // A first tap at 1000 ms stores 1000; a second at 1250 ms gives delta 250, within
                // DOUBLE_TAP_MS, and exits fullscreen. A second at 1400 ms gives 400 and starts a
                // new first tap instead.
                if (delta in 1..DOUBLE_TAP_MS) {
                    lastFullscreenTapAt = 0L
                    menuHandler.removeCallbacks(fullscreenSingleTapRunnable)
                    // Swallow the double tap's remaining events so they cannot
                    // later form another double tap and exit fullscreen again
                    swallowFullscreenTap = true
                    exitFullscreenInternal()
                } else {
                    lastFullscreenTapAt = now
                    menuHandler.removeCallbacks(fullscreenSingleTapRunnable)
                    menuHandler.postDelayed(fullscreenSingleTapRunnable, SINGLE_TAP_DELAY_MS)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement is measured as x plus y distance in raw pixels: 25 px across and 20 px
                // down make 45, above TAP_SLOP_PX, so the tap becomes a drag and no toggle fires.
                if (abs(ev.x - fullscreenTapX) + abs(ev.y - fullscreenTapY) > TAP_SLOP_PX) {
                    fullscreenTapMoved = true
                    menuHandler.removeCallbacks(fullscreenSingleTapRunnable)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (fullscreenTapMoved) lastFullscreenTapAt = 0L // a drag/long press is not a tap
            }
        }
    }

    /**
     * Returns false when no part of the view is on screen; otherwise compares the touch point with
     * the view's on-screen rectangle.
     */
    private fun isInsideView(view: View, x: Float, y: Float): Boolean {
        val rect = Rect()
        return view.getGlobalVisibleRect(rect) && rect.contains(x.toInt(), y.toInt())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars are hidden again whenever the window gets focus back, for example after a
        // dialog closes.
        if (hasFocus) hideSystemBars()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onPause() {
        // Asks the page to send its progress before the WebView pauses, so the last position can
        // still reach the tracker.
        webView.evaluateJavascript("window.__tvSendProgress&&window.__tvSendProgress(true);", null)
        webView.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Pending runnables are removed first so none can touch the WebView after destroy; the WebView
     * is detached from its parent before destroy.
     */
    override fun onDestroy() {
        menuHandler.removeCallbacksAndMessages(null)
        if (configurator.isFullscreen) configurator.exitFullscreen()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.destroy()
        super.onDestroy()
    }

    private fun setupDrawer() {
        findViewById<TextView>(R.id.drawer_version).text =
            getString(R.string.menu_version, "1.0")
        menuButton.setOnClickListener { if (drawerOpen) closeDrawer() else openDrawer() }
        drawerScrim.setOnClickListener { closeDrawer() }

        val itemSearch = findViewById<View>(R.id.drawer_search)
        val itemHome = findViewById<View>(R.id.drawer_home)
        val itemSettings = findViewById<View>(R.id.drawer_settings)
        val itemMirror = findViewById<View>(R.id.drawer_mirror)
        val itemRefresh = findViewById<View>(R.id.drawer_refresh)
        val itemBack = findViewById<View>(R.id.drawer_back)
        val itemAbout = findViewById<View>(R.id.drawer_about)
        val itemExit = findViewById<View>(R.id.drawer_exit)
        // Cleared first, so a repeated call cannot add the entries twice.
        drawerItems.clear()
        drawerItems.addAll(
            listOf(
                drawerResume, itemSearch, itemHome, itemSettings,
                itemMirror, itemRefresh, itemBack, itemAbout, itemExit,
            ),
        )

        drawerResume.setOnClickListener {
            // With nothing saved the click does nothing and the drawer stays open.
            val resume = resumeStore.latest() ?: return@setOnClickListener
            closeDrawer()
            startResume(resume)
        }
        itemSearch.setOnClickListener { closeDrawer(); focusSearch() }
        itemHome.setOnClickListener { closeDrawer(); webView.loadUrl(rules.startUrl) }
        itemSettings.setOnClickListener { closeDrawer(); showSettings() }
        itemMirror.setOnClickListener { closeDrawer(); showMirrorDialog(webView.url) }
        itemRefresh.setOnClickListener { closeDrawer(); webView.reload() }
        itemBack.setOnClickListener { closeDrawer(); handleBack() }
        itemAbout.setOnClickListener { closeDrawer(); showAbout() }
        itemExit.setOnClickListener { closeDrawer(); finish() }
    }

    private fun openDrawer() {
        if (drawerOpen) return
        drawerOpen = true
        menuButton.setImageResource(R.drawable.ic_close)
        menuButton.contentDescription = getString(R.string.menu_close)
        drawerLayer.visibility = View.VISIBLE
        drawerScrim.alpha = 0f
        // The panel's width is unknown until layout, so it is parked far left; the posted block
        // moves it to exactly one width off-screen and slides it in.
        drawerPanel.translationX = -2000f // off-screen; corrected once width is known
        drawerPanel.post {
            // The drawer may have closed before the post ran, in which case no animation starts.
            if (!drawerOpen) return@post
            drawerPanel.translationX = -drawerPanel.width.toFloat()
            drawerPanel.animate().translationX(0f).setDuration(DRAWER_ANIM_MS).start()
            drawerScrim.animate().alpha(1f).setDuration(DRAWER_ANIM_MS).start()
        }
        updateMenuButton()
        updateResumeItem()
        updateDrawerLabels()
        // Focus starts on the first visible entry: with no saved resume the resume entry is hidden
        // and index 1, search, is chosen. With none visible it falls back to 0.
        drawerIndex = drawerItems.indexOfFirst { it.isVisible }.coerceAtLeast(0)
        drawerSearch.post { drawerItems.getOrNull(drawerIndex)?.requestFocus() }
    }

    /**
     * Steps in one direction, skipping hidden entries and stopping at the ends. From index 1, up
     * reaches index 0; if that entry is hidden, clamping keeps i at 0 until all size tries are
     * used, and focus stays where it was.
     */
    private fun moveDrawerFocus(delta: Int) {
        if (drawerItems.isEmpty()) return
        var i = drawerIndex
        repeat(drawerItems.size) {
            i = (i + delta).coerceIn(0, drawerItems.lastIndex)
            if (drawerItems[i].isVisible) {
                drawerIndex = i
                drawerItems[i].requestFocus()
                return
            }
        }
    }

    /**
     * The end action checks drawerOpen, so a drawer reopened during the slide-out keeps its layer
     * visible; focus goes back to the WebView.
     */
    private fun closeDrawer() {
        if (!drawerOpen) return
        drawerOpen = false
        menuButton.setImageResource(R.drawable.ic_menu)
        menuButton.contentDescription = getString(R.string.menu_open)
        drawerPanel.animate()
            .translationX(-drawerPanel.width.toFloat())
            .setDuration(DRAWER_ANIM_MS)
            .withEndAction { if (!drawerOpen) drawerLayer.visibility = View.GONE }
            .start()
        drawerScrim.animate().alpha(0f).setDuration(DRAWER_ANIM_MS).start()
        updateMenuButton()
        webView.requestFocus()
    }

    // Auto-menu: only while a video is playing or in fullscreen; a touch reveals the menu button.
    private fun onScreenTouched() {
        if (drawerOpen) return // drawer overlay already shows the menu button
        if (!videoPlaying && !configurator.isFullscreen) return
        menuRevealedByTouch = true
        updateMenuButton()
        menuHandler.removeCallbacks(hideMenuRunnable)
        menuHandler.postDelayed(hideMenuRunnable, MENU_AUTO_HIDE_MS)
    }

    /**
     * A pause report waits PLAYBACK_STOP_DELAY_MS before showing the menu: pausing at 0 ms and
     * playing again at 800 ms cancels the pending runnable, so the button never appears.
     */
    private fun onPlaybackChanged(playing: Boolean) {
        if (playing) {
            // Ignore state changes that arrive while playing is already true
            menuHandler.removeCallbacks(showMenuOnPauseRunnable)
            if (videoPlaying) return
            videoPlaying = true
            menuRevealedByTouch = false
            menuHandler.removeCallbacks(hideMenuRunnable)
            updateMenuButton()
        } else {
            // Brief debounce so a short pause does not flash the menu
            menuHandler.removeCallbacks(showMenuOnPauseRunnable)
            menuHandler.postDelayed(showMenuOnPauseRunnable, PLAYBACK_STOP_DELAY_MS)
        }
    }

    private fun updateResumeItem() {
        val resume = resumeStore.latest()
        if (resume == null) {
            drawerResume.isVisible = false
            return
        }
        drawerResume.isVisible = true
        // Blank titles fall back to the app name and long ones are cut to 48 characters before the
        // time is appended.
        val title = resume.title.ifBlank { getString(R.string.app_name) }.take(48)
        drawerResume.text = getString(R.string.menu_resume, title + " · " + formatTime(resume.time))
    }

    private fun showResumePrompt(resume: ResumeEntry) {
        val title = resume.title.ifBlank { getString(R.string.app_name) }
        AlertDialog.Builder(this)
            .setTitle(R.string.resume_title)
            .setMessage(getString(R.string.resume_message, title, formatTime(resume.time)))
            .setPositiveButton(R.string.resume_continue) { _, _ -> startResume(resume) }
            .setNegativeButton(R.string.resume_later, null)
            .show()
    }

    /**
     * The page loads first; applyPendingResume seeks once that page finishes.
     */
    private fun startResume(resume: ResumeEntry) {
        pendingResume = resume
        webView.loadUrl(resume.url)
    }

    // After an episode page loads, select the saved episode and seek to it.
    private fun applyPendingResume(url: String) {
        val resume = pendingResume ?: return
        if (!samePage(url, resume.url)) return
        pendingResume = null
        val json = resume.toJson()
        val rewind = settings.resumeRewindSeconds
        webView.evaluateJavascript("window.__tvResume && window.__tvResume($json, $rewind);", null)
    }

    /** Same title page on the same host (the seasons/episodes query may differ). */
    private fun samePage(first: String, second: String): Boolean {
        val a = Uri.parse(first)
        val b = Uri.parse(second)
        return a.host.equals(b.host, ignoreCase = true) &&
            (a.path ?: "").trimEnd('/') == (b.path ?: "").trimEnd('/')
    }

    /**
     * Negative values become 0. 3725 seconds gives h 1, m 2, s 5, shown as 1:02:05; 65 seconds has
     * no hour and is shown as 1:05.
     */
    private fun formatTime(seconds: Int): String {
        val safeSeconds = seconds.coerceAtLeast(0)
        val h = safeSeconds / 3600
        val m = (safeSeconds % 3600) / 60
        val s = safeSeconds % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, s)
        else "%d:%02d".format(Locale.US, m, s)
    }

    /**
     * Runs on every page start, so pending timers, tap state and the playing and fullscreen flags
     * of the old page cannot affect the new one.
     */
    private fun resetMenuForPage() {
        menuHandler.removeCallbacks(hideMenuRunnable)
        menuHandler.removeCallbacks(showMenuOnPauseRunnable)
        menuHandler.removeCallbacks(fullscreenSingleTapRunnable)
        lastFullscreenTapAt = 0L
        pageFullscreen = false
        videoPlaying = false
        menuRevealedByTouch = false
        updateMenuButton()
    }

    /**
     * Exits whichever fullscreen is active; when neither is, sends an F key press and release to
     * the WebView and leaves the rest to the page's own key handling.
     */
    private fun toggleFullscreenFromPage() {
        if (configurator.isFullscreen) {
            configurator.exitFullscreen()
            return
        }

        // The page itself is in fullscreen: leave it.
        if (pageFullscreen) {
            exitFullscreenInternal()
            return
        }

        // Otherwise press the "F" key on the page
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F))
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F))
    }

    private fun updateMenuButton() {
        // The button hides only during playback without a recent touch and with the drawer closed.
        menuButton.isVisible = drawerOpen || !videoPlaying || menuRevealedByTouch
    }

    private fun focusSearch() {
        // The result arrives as a JSON-encoded string, so it is checked for the text true; the
        // keyboard is shown in a posted message.
        webView.evaluateJavascript("(window.__tvFocusSearch && window.__tvFocusSearch()) || false") { result ->
            if (result?.contains("true") == true) {
                webView.post { showKeyboard() }
            }
        }
    }

    /**
     * Order matters: leave fullscreen, then go back in page history, then return to the start
     * page, and only from the start page confirm the exit.
     */
    private fun handleBack() {
        val history = webView.copyBackForwardList()

        when {
            // Leave fullscreen first
            isFullscreenActive() -> exitFullscreenInternal()

            history.currentIndex > 0 -> webView.evaluateJavascript("history.back()", null)

            !isStartPage() -> webView.loadUrl(rules.startUrl)

            else -> confirmExit()
        }
    }

    /**
     * Each allowed host becomes an https origin for the bridge.
     */
    private fun contentOrigins(): Set<String> =
        rules.allowedHosts.map { "https://$it" }.toSet()

    // Automatic mirror switch for transport/server failures; anything else
    // (or no further mirror) shows the error overlay
    private fun onPageError(code: Int, url: String) {
        val transient = code == WebViewClient.ERROR_HOST_LOOKUP ||
            code == WebViewClient.ERROR_CONNECT ||
            code == WebViewClient.ERROR_TIMEOUT ||
            code <= -500
        if (transient) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastMirrorSwitchElapsed > MIRROR_SWITCH_DEBOUNCE_MS) {
                val next = mirrorManager.autoSwitch(url, isLoggedIn(url))
                if (next != null) {
                    lastMirrorSwitchElapsed = now
                    pageHadError = false
                    hideError()
                    webView.loadUrl(next)
                    return
                }
            }
        }
        pageHadError = true
        errorView.visibility = View.VISIBLE
        findViewById<TextView>(R.id.error_text).text = getString(R.string.error_load_failed)
        findViewById<Button>(R.id.error_retry).requestFocus()
    }

    // Heuristic login check based on the site's cookies
    private fun isLoggedIn(url: String): Boolean {
        // Logged in means a dle_user_id cookie whose value is not empty, 0 or -1; a URL without
        // cookies counts as logged out.
        val cookie = CookieManager.getInstance().getCookie(url) ?: return false
        return cookie.split(';').any { pair ->
            val p = pair.trim()
            p.startsWith("dle_user_id=") &&
                p.substringAfter('=', "").let { it.isNotEmpty() && it != "0" && it != "-1" }
        }
    }

    /**
     * The current host is marked in the list, and picking it does nothing. When the user is logged
     * in, a warning dialog must be confirmed before the switch.
     */
    private fun showMirrorDialog(currentUrl: String?) {
        val candidates = mirrorManager.candidates()
        if (candidates.isEmpty()) return
        val currentHost = currentUrl?.let { Uri.parse(it).host }
        val labels = candidates.map { origin ->
            val host = Uri.parse(origin).host.orEmpty()
            if (host.equals(currentHost, ignoreCase = true)) getString(R.string.mirror_current, host) else host
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.mirrors_title)
            .setItems(labels) { _, which ->
                val origin = candidates[which]
                val host = Uri.parse(origin).host.orEmpty()
                if (host.equals(currentHost, ignoreCase = true)) return@setItems
                if (isLoggedIn(currentUrl ?: origin)) confirmMirrorSwitch(origin, currentUrl)
                else loadMirror(origin, currentUrl)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun confirmMirrorSwitch(origin: String, currentUrl: String?) {
        AlertDialog.Builder(this)
            .setTitle(R.string.mirror_switch_title)
            .setMessage(R.string.mirror_switch_warning)
            .setPositiveButton(R.string.mirror_switch) { _, _ -> loadMirror(origin, currentUrl) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * An allowed current URL keeps its path on the new origin; any other URL, or none, loads the
     * root of the chosen origin.
     */
    private fun loadMirror(origin: String, currentUrl: String?) {
        mirrorManager.cancelStartup()
        hideError()
        val target = if (currentUrl != null && mirrorManager.isAllowed(currentUrl)) {
            mirrorManager.remap(currentUrl, origin)
        } else {
            mirrorManager.join(origin, "/")
        }
        webView.loadUrl(target)
    }

    private fun showAbout() {
        // Falls back to the start URL and then to the first allowed host when a URL has no host.
        val host = Uri.parse(webView.url ?: rules.startUrl).host ?: rules.allowedHosts.first()
        val cachedAt = remoteRules.cachedAt()
        // A positive cachedAt marks remote rules, shown with their cache time; otherwise the
        // bundled rules are reported.
        val rulesInfo = if (cachedAt > 0) {
            getString(
                R.string.about_rules_remote,
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(cachedAt)),
            )
        } else getString(R.string.about_rules_builtin)
        val loggedIn = isLoggedIn(webView.url ?: rules.startUrl)
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(
                getString(
                    R.string.about_text,
                    "1.0", host, rulesInfo,
                    getString(if (loggedIn) R.string.about_login_yes else R.string.about_login_no),
                ),
            )
            .setPositiveButton(R.string.about_close, null)
            .show()
    }

    // Shows the host of the current page in the drawer's mirror item.
    private fun updateDrawerLabels() {
        // May run before onCreate has assigned these views, in which case the label is left as it
        // is.
        if (!::drawerMirror.isInitialized || !::webView.isInitialized) return
        val currentHost = Uri.parse(webView.url ?: rules.startUrl).host ?: rules.allowedHosts.firstOrNull().orEmpty()
        drawerMirror.text = getString(R.string.menu_mirror, currentHost)
    }

    private fun hideError() {
        errorView.visibility = View.GONE
    }

    /**
     * A WebView without a URL counts as the start page; otherwise the host must match the start
     * URL and the path must be empty or a single slash.
     */
    private fun isStartPage(): Boolean {
        val current = webView.url ?: return true
        val currentUri = Uri.parse(current)
        val startUri = Uri.parse(rules.startUrl)
        return currentUri.host.equals(startUri.host, ignoreCase = true) &&
            (currentUri.path.isNullOrEmpty() || currentUri.path == "/")
    }

    /**
     * The first BACK shows a hint; a second within 2000 ms finishes the activity.
     */
    private fun confirmExit() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastBackPressAt < EXIT_CONFIRM_TIMEOUT_MS) {
            finish()
        } else {
            lastBackPressAt = now
            Toast.makeText(this, R.string.exit_hint, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showSettings() {
        if (settingsDialog?.isShowing == true) return
        // The first callback pushes changed settings to the page; the second lets the dialog
        // update the stored reference.
        settingsDialog = SettingsDialog.show(
            this,
            settings,
            { applyJsSettings() },
            { settingsDialog = it },
        )
    }

    private fun applyJsSettings() {
        // Guarded on the page side, so pages without the script ignore the call.
        webView.evaluateJavascript("if(window.__tvApplySettings)window.__tvApplySettings(${jsSettings()});", null)
    }

    /**
     * Builds the settings object for the page: seek step, subtitle scale and the title focus
     * selector, which falls back to DEFAULT_TITLE_FOCUS. When resume rules exist they are added,
     * and missing selectors and attributes are sent as empty strings.
     */
    private fun jsSettings(): String {
        val root = JSONObject()
            .put("seekStep", settings.seekStepSeconds)
            .put("subtitleScale", settings.subtitleScale)
            .put("titleFocus", rules.pages["title"]?.focus ?: DEFAULT_TITLE_FOCUS)
        val resume: ResumeRule? = rules.resume
        if (resume != null) {
            root.put(
                "resume",
                JSONObject()
                    .put("contentId", resume.contentIdSelector.orEmpty())
                    .put("translator", resume.translatorSelector.orEmpty())
                    .put("episode", resume.episodeSelector.orEmpty())
                    .put("video", resume.videoSelector.orEmpty())
                    .put("seasonAttr", resume.seasonAttribute.orEmpty())
                    .put("episodeAttr", resume.episodeAttribute.orEmpty())
                    .put("translatorAttr", resume.translatorAttribute.orEmpty()),
            )
        }
        return root.toString()
    }

    private fun showKeyboard() {
        webView.requestFocus()
        // The WebView takes focus first so the keyboard has a target.
        getSystemService(InputMethodManager::class.java)?.showSoftInput(webView, 0)
    }

    private fun hideSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Swiping shows the bars only briefly; they then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * True when uiFilter.register succeeded before the first load; in that case the page callbacks
     * skip uiFilter.inject.
     */
    private var documentStartFilter = false

    private companion object {
        const val ABOUT_BLANK = "about:blank"
        const val TV_KEYS_ASSET = "tvkeys.js"
        const val EXIT_CONFIRM_TIMEOUT_MS = 2000L
        const val DRAWER_ANIM_MS = 180L
        const val MENU_AUTO_HIDE_MS = 4000L
        const val DOUBLE_TAP_MS = 320L
        const val PLAYBACK_STOP_DELAY_MS = 1200L
        /**
         * Raw pixels, not scaled by display density.
         */
        const val TAP_SLOP_PX = 40f
        const val SINGLE_TAP_DELAY_MS = 280L
        /**
         * Fraction of the display height above which the bottom control zone starts.
         */
        const val FULLSCREEN_CONTROLS_ZONE = 0.78f
        const val MIRROR_SWITCH_DEBOUNCE_MS = 1500L
        const val DEFAULT_TITLE_FOCUS = "#player"
    }
}
