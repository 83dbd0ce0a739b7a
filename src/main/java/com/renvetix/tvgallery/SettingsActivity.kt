/*
 * Hosts one preference screen, taking its XML from the launching intent and filling in the
 * installed version name.
 */
package com.renvetix.tvgallery

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Shows the preference screen whose XML id comes in the "resource" extra.
 */
class SettingsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores SettingsFragment,
        // and replacing again would build a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val activity = requireActivity()
            // Without a "resource" extra, R.xml.settings is loaded.
            setPreferencesFromResource(activity.intent.getIntExtra("resource", R.xml.settings), rootKey)
            // The summary is set only when the loaded XML defines a "version" key.
            findPreference<Preference>("version")?.summary =
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        }
    }
}
