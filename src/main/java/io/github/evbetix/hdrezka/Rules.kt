/*
 * Loads the app's domain rules from the bundled rules.json and turns them into one immutable Rules
 * object. parse first checks the schema version, the https start URL and a non-empty host list,
 * and throws if any check fails. The optional sections (pages, adBlock, resume, remoteRules) are
 * then read by helpers that drop or default bad parts instead of failing. Page and ad patterns are
 * compiled into Regex objects once, here.
 */
package io.github.evbetix.hdrezka

import android.content.Context
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

/**
 * Неизменяемая модель доменных правил приложения,
 * загружаемая из assets/rules.json.
 */
class Rules private constructor(
    val startUrl: String,
    val mirrors: List<String>,
    val allowedHosts: List<String>,
    val pages: Map<String, PageRule>,
    val keepAlways: List<String>,
    val css: List<String>,
    val adBlock: AdBlockRule,
    /** null, если resume не задан. */
    val resume: ResumeRule?,
    /** Пусто, если URL не задан или не https. */
    val remoteRulesUrl: String,
    val remoteRulesSha256: String,
) {
    /**
     * The constructor is private, so every instance comes from load or parse and has passed their
     * checks.
     */
    companion object {
        private const val TAG = "Rules"
        private const val ASSET_NAME = "rules.json"
        private const val SUPPORTED_SCHEMA_VERSION = 1

        fun load(context: Context): Rules {
            // The asset is read in full before parsing. A missing file or malformed JSON throws to
            // the caller, and nothing here catches it.
            val json = context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
            return parse(json)
        }

        fun parse(json: String): Rules {
            val root = JSONObject(json)
            val schemaVersion = root.optInt("schemaVersion", 0)
            // require throws IllegalArgumentException. A missing schemaVersion reads as 0 and is
            // rejected too.
            require(schemaVersion == SUPPORTED_SCHEMA_VERSION) {
                "Unsupported rules schemaVersion: $schemaVersion"
            }

            val startUrl = root.optString("startUrl")
            require(startUrl.startsWith("https://")) { "startUrl must be an https URL" }

            // Mirrors are kept as written, with empty strings dropped but no trimming or case
            // change.
            val mirrors = root.optJSONArray("mirrors").toStringList()

            // Hosts are normalised so later checks can compare in lower case. For example "
            // Example.COM " becomes "example.com", and a blank entry becomes empty and is removed.
            val allowedHosts = root.optJSONArray("allowedHosts").toStringList()
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
            require(allowedHosts.isNotEmpty()) { "allowedHosts must not be empty" }

            val pages = parsePages(root.optJSONObject("pages"))
            val keepAlways = root.optJSONArray("keepAlways").toStringList()
            val css = root.optJSONArray("css").toStringList()
            val adBlock = parseAdBlock(root.optJSONObject("adBlock"))
            val resume = parseResume(root.optJSONObject("resume"))
            val remoteRulesObject = root.optJSONObject("remoteRules")
            // A url that is not https, or a missing remoteRules object, both give an empty string
            // and not null.
            val remoteRulesUrl = remoteRulesObject
                ?.optString("url")
                ?.takeIf { it.startsWith("https://") }
                .orEmpty()
            // The hash is only trimmed and lowercased, not validated, and it stays empty if
            // absent.
            val remoteRulesSha256 = remoteRulesObject
                ?.optString("sha256")
                .orEmpty()
                .trim()
                .lowercase()

            return Rules(startUrl, mirrors, allowedHosts, pages, keepAlways, css, adBlock, resume, remoteRulesUrl, remoteRulesSha256)
        }

        private fun parsePages(pagesJson: JSONObject?): Map<String, PageRule> {
            if (pagesJson == null) return emptyMap()
            // LinkedHashMap keeps pages in the order keys() yields them, so callers that scan
            // pages in order see that order.
            val result = LinkedHashMap<String, PageRule>()
            val keys = pagesJson.keys()
            while (keys.hasNext()) {
                val name = keys.next()
                val pageJson = pagesJson.optJSONObject(name) ?: continue
                val matchPattern = pageJson.optString("match")
                if (matchPattern.isEmpty()) continue
                // A page with an invalid regex is logged and skipped, so the other pages still
                // load.
                val matcher = runCatching { Regex(matchPattern) }
                    .onFailure { Log.w(TAG, "Invalid regex for page '$name': $matchPattern", it) }
                    .getOrNull() ?: continue
                result[name] = PageRule(
                    match = matcher,
                    keep = pageJson.optJSONArray("keep").toStringList(),
                    focus = pageJson.optString("focus").takeIf { it.isNotEmpty() },
                )
            }
            return result
        }

        private fun parseResume(resumeJson: JSONObject?): ResumeRule? {
            resumeJson ?: return null
            val selectorsJson = resumeJson.optJSONObject("selectors")
            val extrasJson = resumeJson.optJSONObject("extras")
            // Only the "dom:" form is used. For example "dom:#post_id" gives the selector
            // "#post_id", while "dom:" alone or any other prefix gives null.
            val contentIdFrom = resumeJson.optString("contentIdFrom")
            return ResumeRule(
                contentIdSelector = contentIdFrom.takeIf { it.startsWith("dom:") }
                    ?.removePrefix("dom:")
                    ?.takeIf { it.isNotEmpty() },
                translatorSelector = selectorsJson?.optString("translator")?.takeIf { it.isNotEmpty() },
                episodeSelector = selectorsJson?.optString("episode")?.takeIf { it.isNotEmpty() },
                videoSelector = selectorsJson?.optString("video")?.takeIf { it.isNotEmpty() },
                seasonAttribute = extrasJson?.optString("season")?.takeIf { it.isNotEmpty() },
                episodeAttribute = extrasJson?.optString("episode")?.takeIf { it.isNotEmpty() },
                translatorAttribute = extrasJson?.optString("translator")?.takeIf { it.isNotEmpty() },
            )
        }

        private fun parseAdBlock(adBlockJson: JSONObject?): AdBlockRule {
            // With no adBlock section nothing is blocked or hidden, and the player strategy falls
            // back to "skip".
            if (adBlockJson == null) return AdBlockRule(emptyList(), emptyList(), emptyList(), "skip")
            val patterns = adBlockJson.optJSONArray("blockUrlPatterns").toStringList()
                .mapNotNull { raw ->
                    runCatching { Regex(raw, RegexOption.IGNORE_CASE) }
                        .onFailure { Log.w(TAG, "Invalid adBlock pattern '$raw'", it) }
                        .getOrNull()
                }
            val blockHosts = adBlockJson.optJSONArray("blockHosts").toStringList()
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
            val hideSelectors = adBlockJson.optJSONArray("hideSelectors").toStringList()
            // A missing player object or an empty strategy both fall back to "skip".
            val playerStrategy = adBlockJson.optJSONObject("player")?.optString("strategy")
                ?.takeIf { it.isNotEmpty() } ?: "skip"
            return AdBlockRule(blockHosts, patterns, hideSelectors, playerStrategy)
        }

        /**
         * A null array gives an empty list, and empty strings are dropped, so callers never see
         * blank entries.
         */
        private fun JSONArray?.toStringList(): List<String> {
            this ?: return emptyList()
            return (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotEmpty() } }
        }
    }
}
