/*
 * Keeps a short history of playback positions in private SharedPreferences as one JSON array
 * string, so the app can offer to resume the latest unfinished video. save reads the whole array,
 * replaces any entry for the same title, season and episode, puts the new one first and writes
 * back at most ten. all and latest read the same array and order entries by updatedAt.
 */
package io.github.evbetix.hdrezka

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

/**
 * Хранение последних N просмотров для функции "Продолжить просмотр".
 * Только позиция, тайминг и параметры видео — никакого медиаконтента.
 */
class ResumeStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * An entry replaces an older one with the same key, so re-saving a position never duplicates
     * it. Only the ten most recently saved entries are kept. Because the cut follows save order
     * and not updatedAt, an entry with an older timestamp that was saved last still survives.
     */
    fun save(entry: ResumeEntry) {
        val key = entryKey(entry)
        val entries = read()
            .filterNot { entryKey(it) == key }
            .toMutableList()
        entries.add(0, entry)
        write(entries.take(MAX_ENTRIES))
    }

    /**
     * Takes the newest entry by updatedAt that passes isResumable, or null if none does.
     */
    fun latest(): ResumeEntry? = all().firstOrNull { it.isResumable }

    fun all(): List<ResumeEntry> = read()
        .sortedByDescending { it.updatedAt }
        .filter { it.url.isNotEmpty() }

    fun clear() {
        prefs.edit().remove(KEY_ENTRIES).apply()
    }

    private fun entryKey(entry: ResumeEntry): String =
        "${entry.url.substringBefore('#')}|${entry.season.orEmpty()}|${entry.episode.orEmpty()}"

    private fun read(): List<ResumeEntry> {
        // No stored value or unparsable JSON both give an empty list, so one corrupt write resets
        // the history instead of crashing.
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return mutableListOf()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return mutableListOf()
        val result = mutableListOf<ResumeEntry>()
        for (index in 0 until array.length()) {
            val json = array.optJSONObject(index) ?: continue
            // optString returns an empty string for a missing field, so entries without a url are
            // dropped here. Empty optional fields become null, which matches how entryKey treats
            // them.
            val url = json.optString("url").substringBefore('#')
            if (url.isEmpty()) continue
            result.add(
                ResumeEntry(
                    url = url,
                    title = json.optString("title"),
                    contentId = json.optString("content_id").ifEmpty { null },
                    kind = json.optString("kind"),
                    season = json.optString("season").ifEmpty { null },
                    episode = json.optString("episode").ifEmpty { null },
                    translator = json.optString("translator").ifEmpty { null },
                    subtitle = json.optString("subtitle").ifEmpty { null },
                    time = json.optInt("time", 0),
                    duration = json.optInt("duration", 0),
                    updatedAt = json.optLong("updated_at", 0L),
                    finished = json.optBoolean("finished", false),
                ),
            )
        }
        return result
    }

    private fun write(entries: List<ResumeEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                entry.toJson()
                    .put("updated_at", entry.updatedAt)
                    .put("finished", entry.finished),
            )
        }
        prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
    }

    private companion object {
        const val PREFS_NAME = "hdrezka_resume"
        const val KEY_ENTRIES = "resume_entries"
        const val MAX_ENTRIES = 10
    }
}
