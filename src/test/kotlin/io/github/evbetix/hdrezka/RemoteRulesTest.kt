/*
 * Checks that downloaded rules are cached and used at the next start only when their hash matches,
 * and what the About dialog reports. A local HTTPS server serves the bundled rules with only
 * startUrl changed, so a start that opens that URL shows the downloaded copy was used. The last
 * test covers the login cookie shown in About and the question asked before switching mirrors
 * while logged in.
 */
package io.github.evbetix.hdrezka

import android.content.DialogInterface
import android.webkit.CookieManager
import android.widget.TextView
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    private val server = MockWebServer()
    private val served = context.assets.open("rules.json").bufferedReader().use { it.readText() }
        .replace("\"startUrl\": \"https://hdrezka.ag/\"", "\"startUrl\": \"https://rezka.ag/\"")

    private fun serveAndFetch(sha256: String) {
        // A new certificate for localhost is served and made the default trust of
        // HttpsURLConnection, which URL.openConnection in RemoteRules uses for https.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        server.enqueue(MockResponse.Builder().body(served).build())
        server.start()
        // join waits for the download thread so the cache is written before the checks; the url is
        // not empty, so a thread is returned.
        RemoteRules(context).fetchAsync(server.url("/rules.json").toString(), sha256)!!.join()
    }

    private fun about(app: MainActivity): String {
        app.click(R.id.menu_button)
        app.click(R.id.drawer_about)
        return latestDialog().message()
    }

    @After
    fun stop() = server.close()

    @Test
    fun rulesWithTheRightHashAreCachedAndUsedAtTheNextStart() {
        // Same lower-case hex form as RemoteRules computes.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(served.toByteArray()).joinToString("") { "%02x".format(it) }
        serveAndFetch(sha256)
        val app = startApp()
        assertEquals("https://rezka.ag/", app.loadedUrl)
        val text = about(app)
        // About reports when the rules were downloaded, as a date and a time.
        assertTrue(text, Regex("Rules: downloaded \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d").containsMatchIn(text))
    }

    @Test
    fun rulesWithAWrongHashAreNotCached() {
        // A hash that does not match the served text leaves nothing cached and the start on the
        // bundled startUrl.
        serveAndFetch("0".repeat(64))
        assertEquals(0L, RemoteRules(context).cachedAt())
        assertEquals("https://hdrezka.ag/", startApp().loadedUrl)
    }

    @Test
    fun loginCookieShowsInAboutAndMakesTheMirrorChooserAsk() {
        val app = startApp()
        // A session cookie alone reads as not logged in; dle_user_id switches About to logged in.
        CookieManager.getInstance().setCookie("https://hdrezka.ag/", "PHPSESSID=abc")
        assertTrue(about(app).endsWith("Account: not logged in"))
        CookieManager.getInstance().setCookie("https://hdrezka.ag/", "dle_user_id=5")
        assertTrue(about(app).endsWith("Account: logged in"))

        app.click(R.id.menu_button)
        app.click(R.id.drawer_mirror)
        // While logged in, picking another mirror asks for confirmation first.
        latestDialog().pick(1)
        assertEquals("Switch mirror?", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://rezka.ag/", app.loadedUrl)
    }
}
