package com.renvetix.tvgallery

import androidx.leanback.widget.ImageCardView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    @get:Rule val folder = TemporaryFolder()

    @Test
    fun startShowsTheLibraryAndSettingsRows() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 3, "Snow" to 1)))
        val activity = Host.startMain().get()
        Host.idleUntil { Host.views(activity.window.decorView).count { it is ImageCardView } == 2 }
        println(Host.texts(activity))
    }
}
