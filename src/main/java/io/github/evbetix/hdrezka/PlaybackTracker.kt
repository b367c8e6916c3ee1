/*
 * Turns each progress message from the page into one ResumeEntry and passes it to
 * resumeStore.save; the tracker keeps no state, so every message is saved as it arrives.
 */
package io.github.evbetix.hdrezka

import org.json.JSONObject

/** Saves the page's "progress" messages as resume entries. */
class PlaybackTracker(private val resumeStore: ResumeStore) {

    fun onProgress(progress: JSONObject) {
        // A message without a url cannot be resumed.
        val url = progress.optString("url").substringBefore('#')
        if (url.isEmpty()) return
        // Empty strings become null, a missing time or duration becomes 0 and a missing finished
        // becomes false; updatedAt is the moment of saving.
        resumeStore.save(
            ResumeEntry(
                url = url,
                title = progress.optString("title"),
                contentId = progress.optString("content_id").ifEmpty { null },
                kind = progress.optString("kind"),
                season = progress.optString("season").ifEmpty { null },
                episode = progress.optString("episode").ifEmpty { null },
                translator = progress.optString("translator").ifEmpty { null },
                subtitle = progress.optString("subtitle").ifEmpty { null },
                time = progress.optInt("time", 0),
                duration = progress.optInt("duration", 0),
                updatedAt = System.currentTimeMillis(),
                finished = progress.optBoolean("finished", false),
            ),
        )
    }
}
