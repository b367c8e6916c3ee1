/*
 * Checks remote-control jobs end to end. Each test drives a MainActivity under Robolectric with
 * key presses, taps and clicks, then checks the script last sent to the page, the URL loaded, view
 * visibility, dialogs or whether the activity finishes. Page replies come from answerScript and
 * pageMessage, and fullscreen from enterFullscreen. Tests that need stored settings or a second
 * start call startApp again.
 */
package io.github.evbetix.hdrezka

import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with its own activity.
     */
    private val app = startApp()

    private fun assertScript(expected: String) = assertTrue(app.lastScript, app.lastScript.contains(expected))

    private fun keyboardShown() = shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible

    @Test
    fun dpadMovesFocusInThePageAndOkActivates() {
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Arrow keys go to the page's own navigation function rather than to Android focus.
        assertScript("__tvNav('right')")
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertScript("__tvActivate()")
        // A JSON string reply of editable means OK landed on a text field, which must bring up the
        // keyboard.
        app.answerScript("\"editable\"")
        assertTrue(keyboardShown())
    }

    @Test
    fun mediaKeysFullscreenKeysAndTapsControlPlayback() {
        app.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertScript("__tvMedia('toggle')")
        app.press(KeyEvent.KEYCODE_MEDIA_REWIND)
        // Rewind and fast forward seek by the default step of 10 s.
        assertScript("__tvMedia('seek',-10)")
        app.press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertScript("__tvMedia('seek',10)")

        // In fullscreen, OK and the arrow keys act on the player: play/pause, and seeking by the
        // step.
        app.enterFullscreen()
        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertScript("__tvMedia('toggle')")
        app.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertScript("__tvMedia('seek',-10)")
        // A single tap ends in a play/pause toggle once 300 ms of looper time have run.
        app.tap()
        idleFor(300)
        assertScript("__tvMedia('toggle')")

        val container = app.findViewById<View>(R.id.fullscreen_container)
        // After a 1 s pause, two taps 100 ms apart leave fullscreen and hide the container.
        idleFor(1000)
        app.tap()
        idleFor(100)
        app.tap()
        assertEquals(View.GONE, container.visibility)

        // The player's own controls at the bottom take the first tap after fullscreen comes back
        var controlsTouches = 0
        // The custom view counts every touch event it receives.
        app.enterFullscreen(View(app).apply { setOnTouchListener { _, _ -> controlsTouches++; true } })
        idle()
        app.tap(y = app.resources.displayMetrics.heightPixels - 10f)
        // Two events, the down and up of one tap 10 px above the bottom edge, reach the custom
        // view.
        assertEquals(2, controlsTouches)
    }

    @Test
    fun sideMenuOpensMovesFocusAndRunsItsItems() {
        app.web.loadUrl("https://hdrezka.ag/films/42-stub/")
        app.click(R.id.menu_button)
        assertEquals(View.VISIBLE, app.findViewById<View>(R.id.drawer_layer).visibility)
        val panel = app.findViewById<android.view.ViewGroup>(R.id.drawer_panel)
        // Children from index 2 on are read as entries, and hidden ones are left out.
        val items = (2 until panel.childCount).map { panel.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }
        assertEquals(
            listOf("Search", "Home", "Settings", "Mirror: hdrezka.ag", "Refresh", "Back", "About", "Exit"),
            items.map { it.text.toString() },
        )
        assertTrue(app.findViewById<View>(R.id.drawer_search).isFocused)
        app.press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(app.findViewById<View>(R.id.drawer_home).isFocused)

        app.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("https://hdrezka.ag/", app.loadedUrl)
        app.click(R.id.drawer_refresh)
        assertEquals(1, shadowOf(app.web).reloadInvocations)
        app.click(R.id.drawer_exit)
        assertTrue(app.isFinishing)
    }

    @Test
    fun menuButtonHidesWhileThePageIsPlayingAndATouchShowsIt() {
        val button = app.findViewById<View>(R.id.menu_button)
        // A playing message hides the menu button; any tap brings it back.
        app.pageMessage("""{"type":"playback","playing":true}""")
        assertEquals(View.GONE, button.visibility)
        app.tap()
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun searchItemFocusesThePageSearchField() {
        app.click(R.id.menu_button)
        app.click(R.id.drawer_search)
        // The page is asked to focus its search field, and a true reply opens the keyboard.
        assertScript("__tvFocusSearch()")
        app.answerScript("true")
        assertTrue(keyboardShown())
    }

    @Test
    fun mirrorChooserKeepsPathAndQuery() {
        app.web.loadUrl("https://hdrezka.ag/films/42-stub/?season=1")
        app.click(R.id.menu_button)
        app.click(R.id.drawer_mirror)
        // The current host is marked and listed first; picking index 2 swaps only the host and
        // keeps path and query.
        assertEquals(listOf("hdrezka.ag (current)", "rezka.ag", "hdrezka.me"), latestDialog().items())
        latestDialog().pick(2)
        assertEquals("https://hdrezka.me/films/42-stub/?season=1", app.loadedUrl)
    }

    @Test
    fun autoModeSwitchesMirrorAtStartupAndTheWorkingOneIsOpenedNextTime() {
        // Auto mode is stored before the start, so the new activity reads it.
        SettingsStore(context).mirrorMode = SettingsStore.MIRROR_AUTO_STARTUP
        val app = startApp()
        // A host lookup failure at startup loads the next mirror, and once that page finishes it
        // becomes the URL of the next start.
        shadowOf(app.web).webViewClient.onReceivedError(
            app.web, request("https://hdrezka.ag/"), error(WebViewClient.ERROR_HOST_LOOKUP),
        )
        assertEquals("https://rezka.ag/", app.loadedUrl)
        app.pageFinished("https://rezka.ag/")
        assertEquals("https://rezka.ag/", startApp().loadedUrl)
    }

    @Test
    fun backGoesBackThenHomeThenExitsOnSecondPress() {
        shadowOf(app.web).pushEntryToHistory("https://hdrezka.ag/")
        shadowOf(app.web).pushEntryToHistory("https://hdrezka.ag/films/42-stub/")
        app.press(KeyEvent.KEYCODE_BACK)
        // With history behind, BACK goes back inside the page.
        assertEquals("history.back()", app.lastScript)

        val other = startApp()
        other.web.loadUrl("https://hdrezka.ag/films/42-stub/")
        // Off the root and without history, BACK loads the root; at the root, the first BACK only
        // warns and the second one finishes.
        other.press(KeyEvent.KEYCODE_BACK)
        assertEquals("https://hdrezka.ag/", other.loadedUrl)
        other.press(KeyEvent.KEYCODE_BACK)
        assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(other.isFinishing)
        other.press(KeyEvent.KEYCODE_BACK)
        assertTrue(other.isFinishing)
    }
}
