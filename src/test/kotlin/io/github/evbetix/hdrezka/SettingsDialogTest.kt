/*
 * Drives the settings from the MENU key: the list shows the defaults, and picking a seek step
 * stores it, sends it to the page and reopens the list with it. Fullscreen seeking then uses the
 * new step.
 */
package io.github.evbetix.hdrezka

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    @Test
    fun menuKeyOpensSettingsAndAPickedSeekStepReachesThePage() {
        val app = startApp()
        app.press(KeyEvent.KEYCODE_MENU)
        assertEquals(
            listOf(
                "Resume playback automatically: On", "Seek step: 10 s", "Rewind on resume: 3 s",
                "Subtitle size: 100%", "Mirrors: Ask",
            ),
            latestDialog().items(),
        )

        // Item 1 is the seek step; among its choices, item 1 is 30 s.
        latestDialog().pick(1)
        assertEquals(listOf("10 s", "30 s", "60 s"), latestDialog().items())
        latestDialog().pick(1)
        assertEquals(30, SettingsStore(context).seekStepSeconds)
        assertTrue(app.lastScript, app.lastScript.contains("__tvApplySettings({\"seekStep\":30,"))
        assertEquals("Seek step: 30 s", latestDialog().items()[1])

        latestDialog().dismiss()
        app.enterFullscreen()
        app.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(app.lastScript, app.lastScript.contains("__tvMedia('seek',30)"))
    }
}
