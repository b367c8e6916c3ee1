/*
 * Checks the start: the bundled start URL first, then the saved page when autoplay resume is on,
 * and with it off the start URL plus a question naming the title and showing 65 s as 1:05.
 */
package io.github.evbetix.hdrezka

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensStartUrlOrResumesOrAsks() {
        assertEquals("https://hdrezka.ag/", startApp().loadedUrl)

        startApp().pageMessage(progress(65))
        assertEquals("https://hdrezka.ag/films/42-stub/", startApp().loadedUrl)

        SettingsStore(context).autoplayResume = false
        assertEquals("https://hdrezka.ag/", startApp().loadedUrl)
        assertEquals("Continue watching Stub Film from 1:05?", latestDialog().message())
    }
}
