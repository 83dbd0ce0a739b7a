package com.renvetix.tvgallery

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.VerticalGridView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.renvetix.tvgallery.adapter.RecyclerObjectAdapter
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.model.AlbumPreferences
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.model.RecentAlbums
import com.renvetix.tvgallery.model.SecurePreferences
import com.renvetix.tvgallery.stubs.AndroidKeyStoreProvider
import com.renvetix.tvgallery.stubs.BillingService
import com.renvetix.tvgallery.stubs.MediaStoreProvider
import com.renvetix.tvgallery.util.FaceDatabase
import com.renvetix.tvgallery.util.SingletonHolder
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The host's side of the app under Robolectric, for the tests and the start command: the
 * stand-ins, a folder of pictures, and a user's way through the views.
 */
object Host {

    /** Writes [count] JPEG pictures for each album, each one taken a minute after the one before. */
    fun writePictures(dir: File, albums: Map<String, Int>): File {
        for ((album, count) in albums) {
            val folder = File(dir, album).apply { mkdirs() }
            for (i in 0 until count) {
                val bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
                // Red comes from the album name, and green steps through ten values. For example,
                // i = 3 gives green 100, so neighbouring pictures differ.
                bitmap.eraseColor(Color.rgb(album.hashCode() and 0xFF, 40 + 20 * (i % 10), 160))
                // Two-digit names keep name order and index order the same up to 100 pictures.
                // photo05 is the sixth.
                val file = File(folder, "photo%02d.jpg".format(i))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // photo00 is the oldest, and each next picture is 60 000 ms later.
                file.setLastModified(1_600_000_000_000L + i * 60_000L)
            }
        }
        return dir
    }

    /**
     * Installs the stand-ins and fills the media store from [photos]. The app's singletons and
     * Glide outlive a test in Robolectric's sandbox, so they start anew here.
     */
    fun install(photos: File): MediaStoreProvider {
        // SingletonHolder keeps its value and factory in private fields, reached here by
        // reflection.
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val creator = SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }
        for (holder in listOf(AppPreferences, AlbumPreferences, RecentAlbums, SecurePreferences, FaceDatabase)) {
            // Each holder's enclosing class is its singleton type, built through a private Context
            // constructor.
            val constructor = holder.javaClass.enclosingClass.getDeclaredConstructor(Context::class.java)
            constructor.isAccessible = true
            // A cleared instance makes the next getInstance build anew with the new creator.
            instance.set(holder, null)
            creator.set(holder, { context: Context -> constructor.newInstance(context) })
        }
        // Drops Glide's singleton and caches, so no request carries over from an earlier test.
        Glide.tearDown()
        // Leanback's background outlives its activities too, with a bitmap that the teardown recycles
        val background = Class.forName("androidx.leanback.app.BackgroundManager\$BackgroundContinuityService")
        // getInstance and reset are not public, so they are reached by reflection.
        val service = background.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        background.getDeclaredMethod("reset").apply { isAccessible = true }.invoke(service)
        // On a device an uncaught exception ends the app: here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // Every test starts with unpaid answers. A test sets true to buy.
        BillingService.answersPaid = false
        AndroidKeyStoreProvider.install()
        return Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
            .apply { addPictures(photos) }
    }

    /** Grants the images permission as the user would, and starts the launcher activity. */
    fun startMain(): ActivityController<MainActivity> {
        // Grants only READ_MEDIA_IMAGES, the permission MainActivity asks for at this SDK level.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun mainFragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment) as MainFragment

    /** Starts the app and waits until the library row holds the albums. */
    fun startWithAlbums(): ActivityController<MainActivity> {
        val controller = startMain()
        val main = mainFragment(controller.get())
        // The library row is second to last, before Settings, with or without Recents. It fills on
        // the loader's thread.
        idleUntil { (main.adapter.get(main.adapter.size() - 2) as ListRow).adapter.size() > 0 }
        return controller
    }

    /** Builds the activity that [from] started last, with the intent that it passed. */
    fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // Checks the class by name, so a different or missing next activity fails here.
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Clicks the album's card on the main screen and opens its grid once the photos are in. */
    fun openAlbum(activity: MainActivity, name: String): ActivityController<VerticalGridActivity> {
        views(activity.window.decorView).filterIsInstance<ImageCardView>().first { it.titleText == name }.performClick()
        val grid = next(activity, VerticalGridActivity::class.java)
        // More than one item means photos are in besides the sort action.
        idleUntil { gridFragment(grid.get()).adapter.size() > 1 }
        return grid
    }

    fun gridFragment(activity: VerticalGridActivity) =
        activity.supportFragmentManager.findFragmentById(android.R.id.content) as VerticalGridActivity.PhotoGridFragment

    /** Clicks the grid item at [position] (0 is the sort action). */
    fun clickGridItem(activity: VerticalGridActivity, position: Int) {
        val grid = views(activity.window.decorView).filterIsInstance<VerticalGridView>().single()
        // The click listener may sit on a child of the item view, so the first view that has one
        // is clicked.
        views(grid.findViewHolderForAdapterPosition(position)!!.itemView).first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the photo at [position] in the album's grid, and opens the slideshow once it is in. */
    fun openSlideshow(grid: VerticalGridActivity, position: Int): ActivityController<SlideshowActivity> {
        // Adds one to skip the sort action at grid position 0.
        clickGridItem(grid, position + 1)
        val slideshow = next(grid, SlideshowActivity::class.java)
        idleUntil { pager(slideshow.get()).adapter!!.itemCount > 0 }
        return slideshow
    }

    fun pager(activity: Activity) = views(activity.window.decorView).filterIsInstance<ViewPager2>().single()

    /** The photo that the slideshow shows. */
    fun shownPhoto(activity: Activity): String {
        val pager = pager(activity)
        return ((pager.adapter as RecyclerObjectAdapter<*>).getObject(pager.currentItem) as Photo).name
    }

    fun press(activity: Activity, keyCode: Int) {
        // Sends both down and up, as a real key press does.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [done], while loaders and Glide work on other threads. */
    fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after each idle, so a condition already met returns at once.
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives loader and Glide threads time to post their results to the main
            // looper.
            Thread.sleep(20)
        }
    }

    /**
     * Depth first, each view before its children.
     */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Only shown text views count, so text in hidden screens is left out.
     */
    fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /** Clicks the shown view with [text], or the first of its parents that takes clicks. */
    fun click(activity: Activity, text: String) {
        val view = views(activity.window.decorView).first { it.isShown && it is TextView && it.text.toString() == text }
        // The search starts at the view itself. A label inside a card or button clicks its nearest
        // clickable parent. Fails when none takes clicks.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
