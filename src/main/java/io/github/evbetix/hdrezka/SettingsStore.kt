/*
 * Keeps user settings in a private SharedPreferences file and exposes each one as a property.
 * Getters read the stored value, and setters write it back asynchronously with apply(). The
 * integer settings may only take values from fixed sets in the companion object. A stored or
 * assigned value outside its set is replaced by that setting's default both when reading and when
 * writing, so callers only ever see a listed value.
 */
package io.github.evbetix.hdrezka

import android.content.Context
import android.content.SharedPreferences

/** Tiny SharedPreferences wrapper for the user-tunable settings. */
class SettingsStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a shorter-lived context alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to true until the user changes it.
     */
    var autoplayResume: Boolean
        get() = prefs.getBoolean(KEY_AUTOPLAY_RESUME, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTOPLAY_RESUME, value).apply()

    /**
     * A stored empty string reads back as null, so assigning "" and assigning null look the same
     * to callers.
     */
    var lastMirror: String?
        get() = prefs.getString(KEY_LAST_MIRROR, null)?.takeIf { it.isNotEmpty() }
        set(value) = prefs.edit().putString(KEY_LAST_MIRROR, value).apply()

    /**
     * Example: a stored 45 is not in SEEK_STEPS, so the getter returns 10.
     */
    var seekStepSeconds: Int
        get() = prefs.getInt(KEY_SEEK_STEP, DEFAULT_SEEK_STEP).takeIf { it in SEEK_STEPS } ?: DEFAULT_SEEK_STEP
        set(value) {
            prefs.edit().putInt(KEY_SEEK_STEP, value.takeIf { it in SEEK_STEPS } ?: DEFAULT_SEEK_STEP).apply()
        }

    var resumeRewindSeconds: Int
        get() = prefs.getInt(KEY_RESUME_REWIND, DEFAULT_RESUME_REWIND).takeIf { it in REWIND_STEPS } ?: DEFAULT_RESUME_REWIND
        set(value) {
            prefs.edit().putInt(KEY_RESUME_REWIND, value.takeIf { it in REWIND_STEPS } ?: DEFAULT_RESUME_REWIND).apply()
        }

    var subtitleScale: Int
        get() = prefs.getInt(KEY_SUBTITLE_SCALE, DEFAULT_SUBTITLE_SCALE).takeIf { it in SUBTITLE_SCALES } ?: DEFAULT_SUBTITLE_SCALE
        set(value) {
            prefs.edit().putInt(KEY_SUBTITLE_SCALE, value.takeIf { it in SUBTITLE_SCALES } ?: DEFAULT_SUBTITLE_SCALE).apply()
        }

    /**
     * Unlike the other setters, this one maps every value except MIRROR_AUTO_STARTUP to
     * MIRROR_ASK, so assigning 2 stores 0.
     */
    var mirrorMode: Int
        get() = prefs.getInt(KEY_MIRROR_MODE, MIRROR_ASK).takeIf { it == MIRROR_ASK || it == MIRROR_AUTO_STARTUP } ?: MIRROR_ASK
        set(value) {
            prefs.edit().putInt(KEY_MIRROR_MODE, value.takeIf { it == MIRROR_AUTO_STARTUP } ?: MIRROR_ASK).apply()
        }

    companion object {
        const val MIRROR_ASK = 0
        const val MIRROR_AUTO_STARTUP = 1
        /**
         * Allowed values for the matching properties, checked with the IntArray contains operator.
         */
        val SEEK_STEPS = intArrayOf(10, 30, 60)
        val REWIND_STEPS = intArrayOf(0, 3, 5, 10)
        val SUBTITLE_SCALES = intArrayOf(75, 100, 125, 150)
        private const val PREFS_NAME = "hdrezka_settings"
        private const val KEY_AUTOPLAY_RESUME = "autoplay_resume"
        private const val KEY_LAST_MIRROR = "last_mirror"
        private const val KEY_SEEK_STEP = "seek_step"
        private const val KEY_RESUME_REWIND = "resume_rewind"
        private const val KEY_SUBTITLE_SCALE = "subtitle_scale"
        private const val KEY_MIRROR_MODE = "mirror_mode"
        const val DEFAULT_SEEK_STEP = 10
        const val DEFAULT_RESUME_REWIND = 3
        const val DEFAULT_SUBTITLE_SCALE = 100
    }
}
