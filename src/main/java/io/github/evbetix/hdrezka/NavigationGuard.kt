package io.github.evbetix.hdrezka

import android.net.Uri
import android.util.Log

/**
 * Decides which URLs are allowed to load.
 *
 * Rules:
 *   1. Scheme must be http or https (blocks javascript:, intent:, data:, etc.)
 *   2. Host must be an allowed domain or one of its subdomains
 *   3. Parse failure -> block
 *
 * A blocked URL is logged and false is returned.
 */
class NavigationGuard(
    allowedHosts: List<String>,
) {
    private companion object {
        const val TAG = "NavigationGuard"
    }

    private val allowedHosts: List<String> = allowedHosts
        .map { it.trim().lowercase().trim('.') }
        .filter { it.isNotEmpty() }

    /** Returns true if [url] is safe to load. */
    fun isAllowed(url: String): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (_: Throwable) {
            return block(url, "unparsable")
        }

        // Rule 1: scheme
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return block(url, "scheme=$scheme")
        }

        // Rule 2: host
        val host = uri.host?.lowercase() ?: return block(url, "no host")
        val ok = allowedHosts.any { domain -> host == domain || host.endsWith(".$domain") }
        if (!ok) {
            return block(url, "host=$host")
        }

        return true
    }

    private fun block(url: String, reason: String): Boolean {
        Log.w(TAG, "Blocked navigation ($reason): $url")
        return false
    }
}
