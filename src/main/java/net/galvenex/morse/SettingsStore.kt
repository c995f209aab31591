package net.galvenex.morse

import android.content.Context

// The output settings, kept in the app's shared preferences; only the sound is on at first
class SettingsStore(context: Context) {
    enum class Option { Vibration, Sound, Torch }

    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun isEnabled(option: Option): Boolean = preferences.getBoolean(option.name, option == Option.Sound)

    fun setEnabled(option: Option, enabled: Boolean) {
        preferences.edit().putBoolean(option.name, enabled).apply()
    }
}
