package io.github.evbetix.hdrezka

import android.content.Context
import android.util.Log

import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Rules downloaded from rules.remoteRulesUrl, kept in the app's storage and used from the next
 * start on. A copy is stored only when it parses and, where a sha256 is given, matches it.
 */
class RemoteRules(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored rules, or null when there are none or they no longer parse. */
    fun loadCached(): Rules? {
        val json = prefs.getString(KEY_JSON, null) ?: return null
        return runCatching { Rules.parse(json) }
            .onFailure { Log.w(TAG, "Cached rules no longer parse", it) }
            .getOrNull()
    }

    /** When the stored copy was saved (ms), 0 with none. */
    fun cachedAt(): Long = prefs.getLong(KEY_CACHED_AT, 0L)

    /** Downloads and checks the rules off the main thread; nothing for an empty [url]. */
    fun fetchAsync(url: String, sha256: String): Thread? {
        if (url.isEmpty()) return null
        return thread(name = TAG) {
            try {
                val text = URL(url).openConnection().run {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    getInputStream().bufferedReader().use { it.readText() }
                }
                if (sha256.isNotEmpty() && sha256Hex(text) != sha256) {
                    Log.w(TAG, "Remote rules hash mismatch: $url")
                    return@thread
                }
                Rules.parse(text)
                prefs.edit()
                    .putString(KEY_JSON, text)
                    .putLong(KEY_CACHED_AT, System.currentTimeMillis())
                    .apply()
            } catch (e: Exception) {
                Log.w(TAG, "Remote rules not updated: $url", e)
            }
        }
    }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val TAG = "RemoteRules"
        const val PREFS_NAME = "hdrezka_remote_rules"
        const val KEY_JSON = "rules_json"
        const val KEY_CACHED_AT = "cached_at"
        const val TIMEOUT_MS = 15_000
    }
}
