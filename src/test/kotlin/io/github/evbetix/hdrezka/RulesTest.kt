/*
 * Each rule case parses the bundled rules.json after one edit, so a failure points to that single
 * change. MirrorManager gets fixed lambdas for mode and last mirror, so its choices can be checked
 * without an activity.
 */
package io.github.evbetix.hdrezka

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: rules parsing, mirrors, blocking, settings and watch history. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val builtIn = context.assets.open("rules.json").bufferedReader().use { it.readText() }

    private fun rules(edit: (JSONObject) -> Unit): Rules = Rules.parse(JSONObject(builtIn).also(edit).toString())

    /**
     * The mirrors mix a path, an upper-case duplicate, a host outside the allowed list and two
     * more allowed hosts.
     */
    private fun mirrors(mode: Int = SettingsStore.MIRROR_AUTO_STARTUP, last: String? = null) = MirrorManager(
        "https://hdrezka.ag/films/",
        listOf("https://rezka.ag/x", "https://REZKA.ag", "https://evil.example", "https://hdrezka.me", "https://hdrezka.co"),
        listOf("hdrezka.ag", "rezka.ag", "hdrezka.me", "hdrezka.co"),
        { mode },
        { last },
        {},
    )

    @Test
    fun parseRejectsWrongSchemaPlainStartUrlAndNoHosts() {
        // Each edit alone must make parsing fail: no schema version or another one, an http start
        // URL, or only blank allowed hosts.
        listOf<(JSONObject) -> Unit>(
            { it.remove("schemaVersion") },
            { it.put("schemaVersion", 2) },
            { it.put("startUrl", "http://hdrezka.ag/") },
            { it.put("allowedHosts", JSONArray(listOf(" ", ""))) },
        ).forEach { edit -> assertThrows(IllegalArgumentException::class.java) { rules(edit) } }
    }

    @Test
    fun parseDropsABadPageRegexOrAdPatternAlone() {
        // One bad page regex and one bad ad pattern are each dropped alone, and the rest still
        // parse.
        val parsed = rules {
            it.getJSONObject("pages").put("broken", JSONObject().put("match", "("))
            it.getJSONObject("adBlock").put("blockUrlPatterns", JSONArray(listOf("[", "/ads/")))
        }
        assertEquals(setOf("title"), parsed.pages.keys)
        assertEquals(listOf("/ads/"), parsed.adBlock.blockUrlPatterns.map { it.pattern })
    }

    @Test
    fun parseReadsResumeAndOnlyAnHttpsRemoteRulesUrl() {
        val parsed = rules { it.put("remoteRules", JSONObject().put("url", "http://hdrezka.ag/r.json").put("sha256", " AB ")) }
        assertEquals(
            ResumeRule(
                "#post_id", "#translators-list .b-translator__item", "#simple-episodes-tabs .b-simple_episode__item",
                "#player video", "data-season_id", "data-episode_id", "data-translator_id",
            ),
            parsed.resume,
        )
        // The http remote URL becomes an empty string, which fetchAsync skips; the hash is trimmed
        // and lower-cased.
        assertEquals("", parsed.remoteRulesUrl)
        assertEquals("ab", parsed.remoteRulesSha256)
    }

    @Test
    fun mirrorCandidatesAreDistinctAllowedOriginsAndAForeignLastMirrorIsIgnored() {
        // Candidates are origins: the path is cut, the upper-case duplicate merges, the foreign
        // host is dropped, and the start origin comes first.
        assertEquals(
            listOf("https://hdrezka.ag", "https://rezka.ag", "https://hdrezka.me", "https://hdrezka.co"),
            mirrors().candidates(),
        )
        // A last mirror outside the allowed hosts is ignored in favour of the start URL's root.
        assertEquals("https://hdrezka.ag/", mirrors(last = "https://evil.example").initialUrl())
    }

    @Test
    fun autoSwitchOnlyAtStartupInAutoModeWhenLoggedOutAndAtMostTwice() {
        val manager = mirrors()
        // Before beginStartup, nothing switches.
        assertNull(manager.autoSwitch("https://hdrezka.ag/a?b=1", false))
        manager.beginStartup()
        manager.initialUrl()
        // A logged-in user (true) is not switched.
        assertNull(manager.autoSwitch("https://hdrezka.ag/a?b=1", true))
        // Logged out, each switch keeps path and query and moves one step down the list; after two
        // switches the third call returns null.
        assertEquals("https://rezka.ag/a?b=1", manager.autoSwitch("https://hdrezka.ag/a?b=1", false))
        assertEquals("https://hdrezka.me/a?b=1", manager.autoSwitch("https://rezka.ag/a?b=1", false))
        assertNull(manager.autoSwitch("https://hdrezka.me/a?b=1", false))
        // Ask mode does not switch, even at startup.
        assertNull(mirrors(mode = SettingsStore.MIRROR_ASK).apply { beginStartup() }.autoSwitch("https://hdrezka.ag/", false))
    }

    @Test
    fun blockingAndGuardMatchWholeDomainsOnly() {
        val blocker = AdBlocker(listOf("doubleclick.net"), emptyList())
        // The host is trimmed and lower-cased and a subdomain is blocked, but a name that only
        // ends in the same letters is not.
        assertTrue(blocker.isBlocked(" Ads.DoubleClick.net", "https://ads.doubleclick.net/"))
        assertFalse(blocker.isBlocked("notdoubleclick.net", "https://notdoubleclick.net/"))
        // Allowed hosts are trimmed, lower-cased and lose a trailing dot; matching is by whole
        // domain.
        val guard = NavigationGuard(listOf(" HDrezka.ag. "))
        assertTrue(guard.isAllowed("https://www.hdrezka.ag/"))
        assertFalse(guard.isAllowed("https://evilhdrezka.ag/"))
    }

    @Test
    fun settingsFallBackToDefaultsOutsideTheirSteps() {
        val settings = SettingsStore(context)
        settings.seekStepSeconds = 15
        settings.resumeRewindSeconds = 0
        settings.subtitleScale = 10
        settings.mirrorMode = 7
        // Values outside the steps read back as defaults: 15 gives 10, 10 gives 100 and 7 gives
        // ask; 0 is kept as a valid rewind step.
        assertEquals(
            listOf(10, 0, 100, SettingsStore.MIRROR_ASK),
            listOf(settings.seekStepSeconds, settings.resumeRewindSeconds, settings.subtitleScale, settings.mirrorMode),
        )
    }

    @Test
    fun watchHistoryKeepsOneEntryPerEpisodeNewestFirstAndAtMostTen() {
        val store = ResumeStore(context)
        fun save(id: Int, episode: String, updatedAt: Long) = store.save(
            ResumeEntry("https://hdrezka.ag/$id", "t", null, "series", "1", episode, null, null, 60, 100, updatedAt, false),
        )
        (1..12).forEach { save(it, "1", it.toLong()) }
        // Saving entry 12 episode 1 again at 13 replaces it, and episode 2 at 5 is a new entry. Of
        // the 13 entries the ten newest stay: 13, then 11 down to 4, plus the episode-2 one, so /3
        // is gone.
        save(12, "1", 13)
        save(12, "2", 5)
        val all = store.all()
        assertEquals(10, all.size)
        assertEquals(listOf(13L, 11L), all.take(2).map { it.updatedAt })
        assertFalse(all.any { it.url.endsWith("/3") })

        store.clear()
        val withFragment = ResumeEntry("https://hdrezka.ag/1#t=60", "t", null, "film", null, null, null, null, 60, 100, 1, false)
        // Saving the same entry twice, fragment included, keeps one.
        repeat(2) { store.save(withFragment) }
        assertEquals(1, store.all().size)
    }
}
