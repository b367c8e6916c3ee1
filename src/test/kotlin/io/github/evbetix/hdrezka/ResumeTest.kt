/*
 * Follows one watch position: a progress message becomes the menu's continue item, the item loads
 * the saved page, the finished page gets the entry, and a finished message hides the item.
 */
package io.github.evbetix.hdrezka

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    @Test
    fun progressBecomesContinueItemThatLoadsAndResumesUntilFinished() {
        val app = startApp()
        app.pageMessage(progress(3725))
        app.click(R.id.menu_button)
        val item = app.findViewById<TextView>(R.id.drawer_resume)
        assertEquals("Continue: Stub Film · 1:02:05", item.text.toString())

        app.click(R.id.drawer_resume)
        assertEquals("https://hdrezka.ag/films/42-stub/", app.loadedUrl)
        app.pageFinished("https://hdrezka.ag/films/42-stub?season=1")
        val entry = ResumeStore(context).latest()!!.toJson()
        // 3 is the default rewind; the finished URL differs from the saved one, yet the entry is
        // still sent.
        assertEquals("window.__tvResume && window.__tvResume($entry, 3);", app.lastScript)

        app.pageMessage(progress(7100, finished = true))
        app.click(R.id.menu_button)
        assertEquals(View.GONE, item.visibility)
    }
}
