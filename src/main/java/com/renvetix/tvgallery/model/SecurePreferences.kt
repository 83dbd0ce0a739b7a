/*
 * Keeps a premium flag in encrypted shared preferences. The companion passes the constructor to
 * SingletonHolder, and the encrypted store is opened once, when an instance is built.
 */
package com.renvetix.tvgallery.model

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.renvetix.tvgallery.util.SingletonHolder

class SecurePreferences(context: Context) {

    companion object : SingletonHolder<SecurePreferences, Context>(::SecurePreferences)

    private val preferences: SharedPreferences

    /**
     * Reads false when the key is absent; writes use apply, so they are saved asynchronously.
     */
    var isPremium: Boolean
        get() = preferences.getBoolean("premium", false)
        set(value) {
            preferences.edit().putBoolean("premium", value).apply()
        }

    init {
        // Gets or creates the AES-256-GCM master key, then opens the file named private, with keys
        // encrypted by AES-SIV and values by AES-GCM.
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        preferences = EncryptedSharedPreferences
            .create(
                "private",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
    }
}
