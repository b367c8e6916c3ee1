package io.github.evbetix.hdrezka

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loadedUrl(activity: MainActivity): String =
        shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl

    @Test
    fun startOpensStartUrlOrLastMirror() {
        assertEquals("https://hdrezka.ag/", loadedUrl(start()))
    }
}
