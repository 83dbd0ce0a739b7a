/*
 * Checks the main browse screen: its rows and cards, the storage-permission request, the delayed
 * background, and the recents row with its persistence in RecentAlbums. Most tests write pictures
 * into a temporary folder, install them through Host and start MainActivity with the permission
 * granted. The permission test builds the activity itself so that the request path runs. The
 * recents-limit test calls RecentAlbums directly over an empty folder.
 */
package com.renvetix.tvgallery

import android.Manifest
import android.os.Looper
import androidx.leanback.app.BackgroundManager
import androidx.leanback.widget.Action
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import org.robolectric.RuntimeEnvironment
import com.renvetix.tvgallery.model.Album
import com.renvetix.tvgallery.model.RecentAlbums
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {

    @get:Rule val folder = TemporaryFolder()

    /**
     * Casts every entry to ListRow, so a row of any other kind fails the cast.
     */
    private fun rows(main: MainFragment) = (0 until main.adapter.size()).map { main.adapter.get(it) as ListRow }

    private fun items(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) }

    @Test
    fun startShowsTheLibraryAndSettingsRows() {
        // One album with several pictures and one with a single picture, to check both the plural
        // and the singular card text.
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 3, "Snow" to 1)))
        val activity = Host.startWithAlbums().get()
        val main = Host.mainFragment(activity)

        // No slideshow has been opened yet, so there is no Recents row and Library is row 0.
        assertEquals(listOf("Library", "Settings"), rows(main).map { it.headerItem.name })
        val albums = items(rows(main)[0]).map { it as Album }
        // Compared as sets, because the order of the albums is not asserted.
        assertEquals(setOf("Beach" to 3L, "Snow" to 1L), albums.map { it.name to it.imageCount }.toSet())
        val cards = Host.views(activity.window.decorView).filterIsInstance<ImageCardView>()
        assertEquals(
            setOf("Beach" to "3 pictures", "Snow" to "1 picture"),
            cards.map { it.titleText.toString() to it.contentText.toString() }.toSet()
        )
        assertEquals(
            listOf("Settings", "About", "Feedback", "Go premium: slideshows without limit"),
            items(rows(main)[1]).map { (it as Action).label1.toString() }
        )
    }

    @Test
    fun withoutThePermissionTheAppAsksForItAndLoadsOnceGranted() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 1)))
        // Built without Host.startMain, so READ_MEDIA_IMAGES is not granted and onCreate requests
        // it.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions.toList())
        // While permission is missing, the library row stays empty.
        assertEquals(0, (rows(Host.mainFragment(controller.get()))[0]).adapter.size())

        shadowOf(controller.get().application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // Granting alone changes nothing; this callback makes MainActivity recreate. The result
        // array is not read, since hasStoragePermission checks again.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        shadowOf(Looper.getMainLooper()).idle()
        // Looked up after the recreate instead of reused from before it.
        val main = Host.mainFragment(controller.get())
        Host.idleUntil { rows(main)[0].adapter.size() == 1 }
    }

    @Test
    fun selectingAnAlbumSetsItsBlurredCoverAsBackground300msLater() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 2, "Snow" to 2)))
        val controller = Host.startWithAlbums()
        val activity = controller.get()
        val background = BackgroundManager.getInstance(activity)
        Host.views(activity.window.decorView).filterIsInstance<ImageCardView>().last().requestFocus()
        // Focusing a card schedules the background update. Idling 300 ms lets it fire, and
        // idleUntil then waits for the drawable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Host.idleUntil { background.drawable != null }

        // Leaving the screen within the delay drops the pending update
        Host.views(activity.window.decorView).filterIsInstance<ImageCardView>().first().requestFocus()
        // Destroyed within 300 ms of the new focus. Idling afterwards must not throw, since Host
        // turns uncaught exceptions into test failures.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun anOpenedSlideshowPutsItsAlbumFirstInTheRecentsRow() {
        Host.install(Host.writePictures(folder.root, mapOf("Beach" to 2, "Snow" to 2)))
        val controller = Host.startWithAlbums()
        val main = Host.mainFragment(controller.get())
        // Snow first, then Beach, so Beach, opened last, should lead the recents.
        for (album in listOf("Snow", "Beach")) {
            val grid = Host.openAlbum(controller.get(), album)
            Host.clickGridItem(grid.get(), 1)
            // Each slideshow activity is built so that its album is recorded.
            Host.next(grid.get(), SlideshowActivity::class.java)
        }
        // Restarting the main activity is what brings in the Recents row ahead of the others.
        controller.pause().stop().restart().start().resume()
        Host.idleUntil { main.adapter.size() == 3 }

        assertEquals(listOf("Recents", "Library", "Settings"), rows(main).map { it.headerItem.name })
        assertEquals(listOf("Beach", "Snow"), items(rows(main)[0]).map { (it as Album).name })
    }

    @Test
    fun recentAlbumsKeepTheNewestSevenNewestFirst() {
        // An empty folder is enough, because only the app's singletons need resetting here.
        Host.install(folder.root)
        val context = RuntimeEnvironment.getApplication()
        val recents = RecentAlbums.getInstance(context)
        // Nine albums are added in id order, then album 5 a second time.
        for (id in 1L..9L) recents.add(Album(id, "Album $id", id * 10, id))
        recents.add(Album(5, "Album 5", 50, 5))

        // After nine adds, the newest seven are 9 to 3, since 2 and 1 have dropped out. Re-adding
        // 5 moves it to the front without a duplicate: 5, 9, 8, 7, 6, 4, 3.
        val expected = listOf(5L, 9L, 8L, 7L, 6L, 4L, 3L)
        assertEquals(expected, recents.getRecents().map { it.id })
        // Kept in the preferences, cover included
        assertEquals(expected, RecentAlbums(context).getRecents().map { it.id })
        assertEquals(recents.getRecents(), RecentAlbums(context).getRecents())
    }
}
