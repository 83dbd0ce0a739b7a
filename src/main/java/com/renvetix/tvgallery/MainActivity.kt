package com.renvetix.tvgallery

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Holds MainFragment, with the popup_frame above it for the purchase and feedback screens.
 */
class MainActivity : FragmentActivity() {

    /**
     * From TIRAMISU on, images need READ_MEDIA_IMAGES. Older versions ask for
     * READ_EXTERNAL_STORAGE.
     */
    private val storagePermission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (!hasStoragePermission()) {
            // Request code 0 is not checked in onRequestPermissionsResult, which looks at the
            // permission itself.
            ActivityCompat.requestPermissions(this, arrayOf(storagePermission), 0)
        }
    }

    fun hasStoragePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, storagePermission) == PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // The grant results are not read. Only the permission's current state counts.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // MainFragment starts the album loader only when it is attached with the permission.
        if (hasStoragePermission()) {
            // Rebuilds the activity and its fragments so they start with the permission. A denial
            // leaves everything as it is.
            recreate()
        }
    }
}
