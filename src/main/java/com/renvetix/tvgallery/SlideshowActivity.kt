package com.renvetix.tvgallery

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.renvetix.tvgallery.util.getCurrentTopFragment

class SlideshowActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation, the restored fragment is kept rather than replaced.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SlideshowFragment())
                .commit()
        }
    }

    /**
     * SlideshowFragment sees the keys before the views do: PlaybackSupportFragment would otherwise
     * take the D-pad keys to show its controls.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.getCurrentTopFragment() as? SlideshowFragment
        // A key the slideshow does not take goes on to normal dispatch. So does any key while
        // another fragment, such as the purchase screen, holds the content frame.
        return fragment?.onKey(event.keyCode, event) == true || super.dispatchKeyEvent(event)
    }
}
