/*
 * Drives the album grid and the slideshow as a user would, on a TV-sized landscape configuration
 * with native graphics. Each test writes fresh pictures into a temporary folder, installs them as
 * the media store, starts the main screen and opens the Beach album. The tests check the grid's
 * leading sort action and saved order, the slideshow's start photo, timer and returned selection,
 * the D-pad and secondary controls with their saved preferences, and the free slideshow's stop
 * behind the purchase screen.
 */
package com.renvetix.tvgallery

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.leanback.widget.VerticalGridView
import com.flaviofaria.kenburnsview.KenBurnsView
import com.renvetix.tvgallery.adapter.RepeatingShuffleAdapter
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.player.action.PictureFitAction
import com.renvetix.tvgallery.player.action.SortOrderAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GridAndSlideshowTest {

    /**
     * Gives each test its own picture folder, removed afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Reduces photos to their file names so assertions compare names, while the sort action stays
     * an object.
     */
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
        // Descending is the default, so photo02, the last picture written, comes right after the
        // action.
        assertEquals(listOf("photo02.jpg", "photo01.jpg", "photo00.jpg"), gridItems(grid).drop(1))

        // Position 0 is the sort action. Clicking it restarts the loader, which finishes off the
        // main thread, hence the idleUntil.
        Host.clickGridItem(grid, 0)
        Host.idleUntil { gridItems(grid)[1] == "photo00.jpg" }
        assertEquals(listOf("photo00.jpg", "photo01.jpg", "photo02.jpg"), gridItems(grid).drop(1))

        // A new grid activity reads the order saved for Beach, so it opens ascending too.
        val reopened = Host.openAlbum(main, "Beach").get()
        assertEquals(listOf("photo00.jpg", "photo01.jpg", "photo02.jpg"), gridItems(reopened).drop(1))
    }

    @Test
    fun aPhotoStartsThePlayingSlideshowThereAndTheGridSelectsTheLastPhotoViewed() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 4)))
        // A picture that the media store lists but that can't be read is passed over
        File(folder.root, "Beach/photo01.jpg").delete()
        val grid = Host.openAlbum(Host.startWithAlbums().get(), "Beach").get()
        // Photo index 1 is grid position 2. In the descending list photo03, photo02, photo01,
        // photo00, that is photo02.
        val slideshow = Host.openSlideshow(grid, 1).get()
        // The slideshow inherits the grid's default descending direction.
        assertEquals("DESC", slideshow.intent.getStringExtra("sort_order"))
        assertEquals("photo02.jpg", Host.shownPhoto(slideshow))

        // Robolectric's clock runs on while the slide timer ticks: the show plays to its end.
        val start = SystemClock.uptimeMillis()
        // Center starts playback. The timer then carries the show past the unreadable photo01 to
        // photo00, the last slide.
        Host.press(slideshow, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("photo00.jpg", Host.shownPhoto(slideshow))
        assertTrue(SystemClock.uptimeMillis() - start >= 2 * 5000)

        slideshow.finish()
        // Hands the finished slideshow's result code and intent to the grid's onActivityResult.
        shadowOf(grid).receiveResult(slideshow.intent, shadowOf(slideshow).resultCode, shadowOf(slideshow).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val gridView = Host.views(grid.window.decorView).filterIsInstance<VerticalGridView>().single()
        assertEquals(Activity.RESULT_OK, shadowOf(slideshow).resultCode)
        // Grid position 4 is photo00 (0 is the action, then photo03, photo02, photo01, photo00),
        // the last photo the slideshow showed.
        assertEquals(4, gridView.selectedPosition)
    }

    @Test
    fun dpadKeysAndTheSecondaryControlsDriveThePlayerAndAreKept() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 3)))
        val grid = Host.openAlbum(Host.startWithAlbums().get(), "Beach").get()
        // Photo index 0 in descending order is photo02.
        val slideshow = Host.openSlideshow(grid, 0).get()
        Host.press(slideshow, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("photo01.jpg", Host.shownPhoto(slideshow))
        Host.press(slideshow, KeyEvent.KEYCODE_DPAD_LEFT)
        // RIGHT stepped to the older photo01, and LEFT comes back to photo02.
        assertEquals("photo02.jpg", Host.shownPhoto(slideshow))

        (slideshow.supportFragmentManager.findFragmentById(android.R.id.content) as SlideshowFragment)
            .showControlsOverlay(false)
        // Lets the overlay build its rows so the secondary buttons exist as views.
        shadowOf(Looper.getMainLooper()).idle()
        // repeat, shuffle, picture fit and duration, as SecondaryControlButtonPresenter shows them
        val buttons = Host.views(slideshow.window.decorView).filter { it is FrameLayout && it.id == R.id.button }
        assertEquals(4, buttons.size)
        // After these clicks, picture fit (index 2) is clicked a second time. The asserts below
        // show the results: repeat and shuffle at 1, INDEX_PAN and 10000 ms.
        buttons.forEach { it.performClick() }
        buttons[2].performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val preferences = AppPreferences.getInstance(slideshow)
        assertEquals(listOf(1, 1, PictureFitAction.INDEX_PAN), listOf(preferences.repeatMode, preferences.shuffleMode, preferences.pictureMode))
        assertEquals(10000L, preferences.slideDuration)
        // The choices also reach the live pager adapter, not only the preferences.
        val adapter = Host.pager(slideshow).adapter as RepeatingShuffleAdapter<*>
        assertTrue(adapter.repeatEnabled && adapter.shuffleEnabled)
        assertTrue(Host.views(slideshow.window.decorView).any { it is KenBurnsView })
    }

    @Test
    fun theFreeSlideshowStopsAtThe21stSlideBehindThePurchaseScreen() {
        // Twenty-two photos, so the show can reach a 21st slide.
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 22)))
        val grid = Host.openAlbum(Host.startWithAlbums().get(), "Beach").get()
        val slideshow = Host.openSlideshow(grid, 0).get()
        val fragment = slideshow.supportFragmentManager.findFragmentById(android.R.id.content) as SlideshowFragment
        repeat(19) { Host.press(slideshow, KeyEvent.KEYCODE_DPAD_RIGHT) }
        // Nineteen RIGHT presses from photo21, the first slide in descending order, reach photo02,
        // the 20th slide.
        assertEquals("photo02.jpg", Host.shownPhoto(slideshow))

        Host.press(slideshow, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The step to the 21st slide puts PurchaseFragment in the content container in place of
        // the slideshow.
        assertTrue(slideshow.supportFragmentManager.findFragmentById(android.R.id.content) is PurchaseFragment)
        // The old slideshow fragment now declines D-pad keys, so SlideshowActivity's
        // dispatchKeyEvent hands them to the views.
        assertFalse(fragment.onKey(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
    }
}
