package io.github.evbetix.hdrezka

import android.content.Context
import android.util.Log
import android.webkit.WebView

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import org.json.JSONArray
import org.json.JSONObject

/**
 * Declarative web-page clutter removal. The DOM engine is assets/uifilter.js;
 * the matching CSS lives in the config built from [rules].
 *
 * The script is registered as a document-start script for the allowed origins,
 * or injected into the loaded document with [inject].
 */
class UiFilter(context: Context, private val rules: Rules) {

    private val applicationContext = context.applicationContext

    private val source: String by lazy {
        // The asset is read on the first access of script. A read failure surfaces to whoever
        // first touches script.
        applicationContext.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
    }

    /** Config and engine, assembled once. */
    val script: String by lazy { "window.__tvFilterConfig=${configJson()};\n$source" }

    /** Returns true when DOCUMENT_START_SCRIPT is available and registered. */
    fun register(webView: WebView): Boolean {
        // A false return lets the caller fall back to inject() after each load.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return false
        }
        return try {
            WebViewCompat.addDocumentStartJavaScript(webView, script, originRules())
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "addDocumentStartJavaScript failed", e)
            false
        }
    }

    /** One-shot injection into the currently loaded document. */
    fun inject(webView: WebView) {
        webView.evaluateJavascript(script, null)
    }

    private fun originRules(): Set<String> = rules.allowedHosts.mapTo(mutableSetOf()) { "https://$it" }

    private fun configJson(): String {
        val pages = JSONArray()
        rules.pages.forEach { (name, page) ->
            pages.put(
                JSONObject()
                    .put("name", name)
                    .put("match", page.match.pattern)
                    .put("keep", JSONArray(page.keep))
            )
        }
        return JSONObject()
            .put("pages", pages)
            .put("keepAlways", JSONArray(rules.keepAlways))
            .put("css", JSONArray(rules.css))
            .put(
                "adBlock",
                JSONObject()
                    .put("hide", JSONArray(rules.adBlock.hideSelectors))
                    .put("playerStrategy", rules.adBlock.playerStrategy)
            )
            .toString()
    }

    private companion object {
        const val TAG = "UiFilter"
        const val ASSET_NAME = "uifilter.js"
    }
}
