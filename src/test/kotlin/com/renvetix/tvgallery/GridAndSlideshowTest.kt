package com.renvetix.tvgallery

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.leanback.widget.VerticalGridView
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.player.action.SortOrderAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GridAndSlideshowTest {

    @get:Rule val folder = TemporaryFolder()

    private fun gridItems(grid: VerticalGridActivity): List<Any> {
        val adapter = Host.gridFragment(grid).adapter
        return (0 until adapter.size()).map { adapter.get(it).let { item -> (item as? Photo)?.name ?: item } }
    }

    @Test
    fun theAlbumGridLeadsWithTheSortActionAndKeepsTheChosenOrder() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 3)))
        val main = Host.startWithAlbums().get()
        val grid = Host.openAlbum(main, "Beach").get()
        assertTrue(gridItems(grid)[0] is SortOrderAction)
        assertEquals(listOf("photo02.jpg", "photo01.jpg", "photo00.jpg"), gridItems(grid).drop(1))

        Host.clickGridItem(grid, 0)
        Host.idleUntil { gridItems(grid)[1] == "photo00.jpg" }
        assertEquals(listOf("photo00.jpg", "photo01.jpg", "photo02.jpg"), gridItems(grid).drop(1))

        val reopened = Host.openAlbum(main, "Beach").get()
        assertEquals(listOf("photo00.jpg", "photo01.jpg", "photo02.jpg"), gridItems(reopened).drop(1))
    }

    @Test
    fun aPhotoStartsThePlayingSlideshowThereAndTheGridSelectsTheLastPhotoViewed() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 4)))
        val grid = Host.openAlbum(Host.startWithAlbums().get(), "Beach").get()
        val slideshow = Host.openSlideshow(grid, 1).get()
        assertEquals("DESC", slideshow.intent.getStringExtra("sort_order"))
        assertEquals("photo02.jpg", Host.shownPhoto(slideshow))

        // Robolectric's clock runs on while the slide timer ticks: the show plays to its end.
        val start = SystemClock.uptimeMillis()
        Host.press(slideshow, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("photo00.jpg", Host.shownPhoto(slideshow))
        assertTrue(SystemClock.uptimeMillis() - start >= 2 * 5000)

        slideshow.finish()
        shadowOf(grid).receiveResult(slideshow.intent, shadowOf(slideshow).resultCode, shadowOf(slideshow).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val gridView = Host.views(grid.window.decorView).filterIsInstance<VerticalGridView>().single()
        assertEquals(Activity.RESULT_OK, shadowOf(slideshow).resultCode)
        assertEquals(4, gridView.selectedPosition)
    }
}
