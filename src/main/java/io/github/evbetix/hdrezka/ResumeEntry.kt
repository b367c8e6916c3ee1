package io.github.evbetix.hdrezka

import org.json.JSONObject

/** One watch position for "continue watching"; times are in seconds, updatedAt in ms. */
data class ResumeEntry(
    val url: String,
    val title: String,
    val contentId: String?,
    val kind: String,
    val season: String?,
    val episode: String?,
    val translator: String?,
    val subtitle: String?,
    val time: Int,
    val duration: Int,
    val updatedAt: Long,
    val finished: Boolean,
) {
    /** Not finished, and with a position to go back to. */
    val isResumable: Boolean
        get() = !finished && time > 0

    /** The keys ResumeStore reads; the page's __tvResume takes the same object. */
    fun toJson(): JSONObject = JSONObject()
        .put("url", url)
        .put("title", title)
        .put("content_id", contentId.orEmpty())
        .put("kind", kind)
        .put("season", season.orEmpty())
        .put("episode", episode.orEmpty())
        .put("translator", translator.orEmpty())
        .put("subtitle", subtitle.orEmpty())
        .put("time", time)
        .put("duration", duration)
}
