/*
 * Chooses the site origin to open at startup and, if loads fail before startup completes, offers
 * fallback mirror origins. beginStartup resets the per-startup state, initialUrl picks the saved
 * last mirror when its host is allowed (else the origin of startUrl), and autoSwitch moves a
 * failed URL onto the next untried allowed origin. onSuccess ends startup and saves the working
 * origin. Mode and last mirror are read through the lambdas on each call.
 */
package io.github.evbetix.hdrezka

import java.net.URI

class MirrorManager(
    private val startUrl: String,
    private val mirrors: List<String>,
    private val allowedHosts: List<String>,
    private val mirrorMode: () -> Int,
    private val lastMirror: () -> String?,
    private val saveLastMirror: (String) -> Unit,
) {

    /**
     * Lowercased hosts already attempted since beginStartup, so autoSwitch never offers the same
     * host twice in one startup.
     */
    private val triedHosts = mutableSetOf<String>()
    private var autoSwitches = 0

    var startupPending = false
        private set

    fun beginStartup() {
        startupPending = true
        triedHosts.clear()
        autoSwitches = 0
    }

    fun cancelStartup() {
        startupPending = false
    }

    fun initialUrl(): String {
        val preferred = lastMirror()
            ?.let(::originOf)
            ?.takeIf { isAllowedOrigin(it) }
        val origin = preferred ?: originOf(startUrl)
        val url = join(origin, "/")
        rememberAttempt(url)
        return url
    }

    fun rememberAttempt(url: String) {
        hostOf(url)?.let(triedHosts::add)
    }

    fun onSuccess(url: String) {
        if (!isAllowed(url)) return
        startupPending = false
        saveLastMirror(originOf(url))
    }

    fun autoSwitch(failedUrl: String, loggedIn: Boolean): String? {
        if (!startupPending || loggedIn) return null
        // Only the auto mirror mode switches mirrors automatically
        if (mirrorMode() != SettingsStore.MIRROR_AUTO_STARTUP) return null
        if (autoSwitches >= MAX_AUTO_SWITCHES) return null

        // Candidates come in the order startUrl, then mirrors in list order, then the last saved
        // mirror.
        val next = candidateOrigins().firstOrNull { origin -> hostOf(origin) !in triedHosts }
            ?: return null
        // Counted only when a candidate is found, so at most two switches happen per startup.
        autoSwitches += 1
        rememberAttempt(next)
        return remap(failedUrl, next)
    }

    fun candidates(): List<String> = candidateOrigins()

    fun remap(url: String, origin: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
        val path = uri?.path?.takeIf { it.isNotEmpty() } ?: "/"
        val query = uri?.rawQuery.orEmpty()
        return origin.trimEnd('/') + path + if (query.isNotEmpty()) "?$query" else ""
    }

    fun join(origin: String, path: String): String =
        origin.trimEnd('/') + "/" + path.trimStart('/')

    fun isAllowed(url: String): Boolean {
        val host = hostOf(url) ?: return false
        // Only an exact host match counts, so a subdomain of an allowed host is rejected.
        return allowedHosts.any { allowed -> host == allowed }
    }

    fun originOf(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return ""
        val scheme = uri.scheme ?: "https"
        val host = uri.host ?: return ""
        val port = uri.port
        return if (port <= 0 || port == 443) "$scheme://$host" else "$scheme://$host:$port"
    }

    private fun candidateOrigins(): List<String> {
        val seen = mutableListOf<String>()

        fun add(url: String?) {
            if (url.isNullOrEmpty()) return
            val origin = originOf(url)
            if (origin.isEmpty()) return
            val host = hostOf(origin)
            // Duplicates are detected by host, so the first origin seen for a host wins.
            if (seen.any { hostOf(it) == host }) return
            seen += origin
        }

        add(startUrl)
        mirrors.forEach(::add)
        add(lastMirror())
        return seen.filter(::isAllowedOrigin)
    }

    private fun isAllowedOrigin(origin: String): Boolean {
        val host = hostOf(origin) ?: return false
        return allowedHosts.any { allowed -> host == allowed }
    }

    private fun hostOf(url: String): String? =
        runCatching { URI(url).host?.lowercase() }.getOrNull()

    private companion object {
        const val MAX_AUTO_SWITCHES = 2
    }
}
