package io.github.evbetix.hdrezka

import android.net.Uri

/**
 * Decides whether a request URL should be blocked.
 *   - blockHosts:       domains whose every subdomain is blocked
 *   - blockUrlPatterns: regexes matched against the full request URL
 */
class AdBlocker(
    private val blockHosts: List<String>,
    private val blockUrlPatterns: List<Regex>,
) {
    constructor(rule: AdBlockRule) : this(rule.blockHosts, rule.blockUrlPatterns)

    /** True if [uri] should be blocked. */
    fun isBlocked(uri: Uri): Boolean =
        isBlocked(uri.host.orEmpty(), uri.toString())

    /** Host-and-string variant. */
    fun isBlocked(host: String, url: String): Boolean {
        val rh = host.trim().lowercase()
        if (rh.isNotEmpty()) {
            for (h in blockHosts) {
                if (rh == h || rh.endsWith(".$h")) return true
            }
        }
        for (re in blockUrlPatterns) if (re.containsMatchIn(url)) return true
        return false
    }
}
