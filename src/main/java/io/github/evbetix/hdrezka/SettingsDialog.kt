/*
 * Shows the settings as a list built fresh from SettingsStore on each call, so every line carries
 * the value stored at that moment. Picking a line opens a single-choice dialog over that option's
 * values. Picking a value stores it, closes the choice, runs onChanged and calls show again to
 * rebuild the list. The choice dialog and each rebuilt list go to onDialogShown, while the first
 * list is only returned.
 */
package io.github.evbetix.hdrezka

import android.content.Context

import androidx.appcompat.app.AlertDialog

/**
 * The settings list: each setting with its current value. Choosing one opens a single-choice
 * dialog; a picked value is stored, reported through onChanged and the list is shown again.
 */
object SettingsDialog {

    /**
     * One setting: label and choiceTitle are string resources, current is the value read when the
     * list was built, text formats a value and store writes a picked one.
     */
    private class Option(
        val label: Int,
        val choiceTitle: Int,
        val values: IntArray,
        val current: Int,
        val text: (Int) -> String,
        val store: (Int) -> Unit,
    )

    fun show(
        context: Context,
        settings: SettingsStore,
        onChanged: () -> Unit,
        onDialogShown: (AlertDialog) -> Unit,
    ): AlertDialog {
        val options = options(context, settings)
        /**
         * Lines keep the order of options, so which in the click handler indexes the same option;
         * a line reads like "Seek step: 10 s".
         */
        val items = options.map { "${context.getString(it.label)}: ${it.text(it.current)}" }.toTypedArray()
        return AlertDialog.Builder(context)
            .setTitle(R.string.settings_title)
            .setItems(items) { _, which -> showChoice(context, settings, options[which], onChanged, onDialogShown) }
            .setPositiveButton(R.string.settings_close, null)
            .show()
    }

    private fun showChoice(
        context: Context,
        settings: SettingsStore,
        option: Option,
        onChanged: () -> Unit,
        onDialogShown: (AlertDialog) -> Unit,
    ) {
        // Labels follow the order of values; a current value not among them makes indexOf return
        // -1, so no choice is checked.
        val labels = option.values.map(option.text).toTypedArray()
        val dialog = AlertDialog.Builder(context)
            .setTitle(option.choiceTitle)
            .setSingleChoiceItems(labels, option.values.indexOf(option.current)) { choice, which ->
                option.store(option.values[which])
                choice.dismiss()
                // onChanged runs after store, so the caller already sees the new value.
                onChanged()
                // The rebuilt list reads the settings again, so after picking 30 the seek line
                // reads "Seek step: 30 s".
                onDialogShown(show(context, settings, onChanged, onDialogShown))
            }
            .show()
        onDialogShown(dialog)
    }

    private fun options(context: Context, settings: SettingsStore): List<Option> {
        val seconds = { value: Int -> context.getString(R.string.settings_value_seconds, value) }
        // Autoplay is a Boolean offered as 1 (on) then 0 (off) so it fits the int-based Option;
        // the other value lists come from SettingsStore.
        return listOf(
            Option(
                R.string.settings_autoplay, R.string.settings_choice_autoplay, intArrayOf(1, 0),
                if (settings.autoplayResume) 1 else 0,
                { context.getString(if (it == 1) R.string.settings_on else R.string.settings_off) },
            ) { settings.autoplayResume = it == 1 },
            Option(
                R.string.settings_seek_step, R.string.settings_choice_seek, SettingsStore.SEEK_STEPS,
                settings.seekStepSeconds, seconds,
            ) { settings.seekStepSeconds = it },
            Option(
                R.string.settings_resume_rewind, R.string.settings_choice_rewind, SettingsStore.REWIND_STEPS,
                settings.resumeRewindSeconds, seconds,
            ) { settings.resumeRewindSeconds = it },
            Option(
                R.string.settings_subtitle_scale, R.string.settings_choice_subtitles, SettingsStore.SUBTITLE_SCALES,
                settings.subtitleScale, { context.getString(R.string.settings_value_percent, it) },
            ) { settings.subtitleScale = it },
            Option(
                R.string.settings_mirror_mode, R.string.settings_choice_mirror,
                intArrayOf(SettingsStore.MIRROR_ASK, SettingsStore.MIRROR_AUTO_STARTUP), settings.mirrorMode,
                {
                    // Any value other than MIRROR_AUTO_STARTUP is shown with the ask label.
                    context.getString(
                        if (it == SettingsStore.MIRROR_AUTO_STARTUP) R.string.settings_mirror_auto else R.string.settings_mirror_ask,
                    )
                },
            ) { settings.mirrorMode = it },
        )
    }
}
