/*
 * Reads and writes app settings in the default shared preferences. No property caches a value, so
 * each read goes to storage and sees the last write.
 */
package com.renvetix.tvgallery.model

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.renvetix.tvgallery.util.SingletonHolder

class AppPreferences(context: Context) {

    companion object : SingletonHolder<AppPreferences, Context>(::AppPreferences) {
        const val DEFAULT_SLIDE_DURATION: Long = 5000
        const val FREE_SLIDES_LIMIT: Int = 20
    }

    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stored as a boolean, so any non-zero mode reads back as 1: setting 2 and then reading gives
     * 1. shuffleMode below works the same way.
     */
    var repeatMode: Int
        get() = if (preferences.getBoolean("enable_repeat", false)) 1 else 0
        set(mode) {
            val playRepeat = mode != 0
            preferences.edit().putBoolean("enable_repeat", playRepeat).apply()
        }

    var shuffleMode: Int
        get() = if (preferences.getBoolean("enable_shuffle", false)) 1 else 0
        set(mode) {
            val playShuffle = mode != 0
            preferences.edit().putBoolean("enable_shuffle", playShuffle).apply()
        }

    /**
     * Stored as a string and parsed on each read; a stored value that is not an integer makes
     * toInt throw.
     */
    var pictureMode: Int
        get() = preferences.getString("picture_mode", "0")!!.toInt()
        set(pictureMode) {
            preferences.edit()
                    .putString("picture_mode", pictureMode.toString()).apply()
        }

    var slideDuration: Long
        get() {
            // Also string-backed; with nothing stored it returns DEFAULT_SLIDE_DURATION, 5000.
            return preferences
                    .getString("slide_duration", DEFAULT_SLIDE_DURATION.toString())!!.toLong()

        }
        set(duration) {
            preferences.edit()
                    .putString("slide_duration", duration.toString()).apply()
        }

    fun isTrackingEnabled(): Boolean {
        // Defaults to true when allow_stats has never been written.
        return preferences.getBoolean("allow_stats", true)
    }

}
