/*
 * Plays a full-screen slideshow of one album's images on top of a leanback playback fragment. A
 * CursorLoader queries MediaStore for the album's images and hands the cursor to
 * PhotoSlideshowAdapter, which a RepeatingShuffleAdapter wraps for a ViewPager2 placed beneath the
 * playback controls. SlideshowPlayer moves the pager, and SlideshowControlGlue calls back through
 * SlideshowPresenterControl to change picture fit, order and pan duration. The fields set in
 * onCreate and onCreateView are read by every later callback, so those two must run first. Each
 * page change tells the current page whether playback runs, stores the position as the activity
 * result, and past a slide limit opens a purchase screen.
 */
package com.renvetix.tvgallery

import android.app.Activity.RESULT_OK
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.media.PlaybackGlue.PlayerCallback
import androidx.loader.app.LoaderManager
import androidx.loader.app.LoaderManager.LoaderCallbacks
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.renvetix.tvgallery.adapter.PhotoSlideshowAdapter
import com.renvetix.tvgallery.adapter.RecyclerObjectAdapter
import com.renvetix.tvgallery.adapter.RepeatingShuffleAdapter
import com.renvetix.tvgallery.model.Album
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.model.PhotoCursorMapper
import com.renvetix.tvgallery.model.RecentAlbums
import com.renvetix.tvgallery.player.SlideshowControlGlue
import com.renvetix.tvgallery.player.SlideshowPlayer
import com.renvetix.tvgallery.player.SlideshowPresenterControl
import com.renvetix.tvgallery.player.action.PictureFitAction
import com.renvetix.tvgallery.presenter.KenBurnsPresenter
import com.renvetix.tvgallery.presenter.PhotoSlidePresenter

class SlideshowFragment : PlaybackSupportFragment(), LoaderCallbacks<Cursor>, SlideshowPresenterControl {

    private lateinit var loader: LoaderManager
    private lateinit var photoPagerAdapter: PhotoSlideshowAdapter
    private lateinit var photoSlidePresenter: PhotoSlidePresenter
    private lateinit var panningSlidePresenter: KenBurnsPresenter
    private lateinit var viewPager: ViewPager2
    private lateinit var playerGlue: SlideshowControlGlue
    private lateinit var appPreferences: AppPreferences
    /**
     * Stays true unless App.isPurchased() returns true; while true, selecting page 20 or beyond
     * opens the purchase screen.
     */
    private var limitedSlides = true
    /**
     * Set once the purchase screen is shown; while set, onKey handles no keys.
     */
    private var locked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loader = LoaderManager.getInstance(this)
        photoSlidePresenter = PhotoSlidePresenter()
        panningSlidePresenter = KenBurnsPresenter()

        appPreferences = AppPreferences.getInstance(context!!)

        photoPagerAdapter = PhotoSlideshowAdapter(photoSlidePresenter, PhotoCursorMapper())
        // Runs after the adapter exists, because applySlidePresenter reads and may replace the
        // adapter's presenter.
        applySlidePresenter(appPreferences.pictureMode)

        val liteVersion = (context!!.applicationContext as App).isPurchased()
        limitedSlides = !liteVersion
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val fragmentView = super.onCreateView(
            inflater,
            container,
            savedInstanceState
        ) as ViewGroup

        viewPager = ViewPager2(inflater.context)
        viewPager.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Index 0 puts the pager behind the controls overlay that the superclass view already
        // holds.
        fragmentView.addView(viewPager, 0)
        viewPager.isFocusable = false
        // Child 0 is the pager's inner RecyclerView, which getViewHolderAtCurrentPosition also
        // relies on; with neither focusable, D-pad keys reach onKey rather than scrolling the
        // pager.
        viewPager.getChildAt(0).isFocusable = false
        viewPager.registerOnPageChangeCallback(object : OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateCurrentPagePlaybackState()

                // Example: page 19 (the 20th slide) passes, and page 20 opens the purchase screen
                // when slides are limited.
                if (limitedSlides && position >= 20) {
                    showPurchaseScreen()
                }
                // Runs on every selection, so the caller always gets the last page shown.
                setReturnPosition(position)
            }
        })
        viewPager.adapter = RepeatingShuffleAdapter(photoPagerAdapter)

        val player = SlideshowPlayer(viewPager)
        playerGlue = SlideshowControlGlue(activity!!, player, this)
        playerGlue.host =
        PlaybackSupportFragmentGlueHost(this)
        playerGlue.addPlayerCallback(PlaybackListener())

        isControlsOverlayAutoHideEnabled = true
        hideControlsOverlay(false)
        return fragmentView
    }

    private fun setReturnPosition(position: Int) {
        activity!!.setResult(
            RESULT_OK,
            activity!!.intent.putExtra("item_position", position)
        )
    }

    private fun showPurchaseScreen() {
        // Locks key handling before the purchase screen takes over.
        locked = true

        var overlayWasVisible = isControlsOverlayVisible
        playerGlue.pause()
        // Animates the hide only if the overlay was not already visible.
        playerGlue.host.hideControlsOverlay(!overlayWasVisible)

        // Added to the back stack, so Back returns to the slideshow.
        fragmentManager!!.beginTransaction()
            .replace(android.R.id.content, PurchaseFragment())
            .addToBackStack(null)
            .commit()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = activity!!.intent.extras
        // Arguments come from the launching intent; they must be set before initLoader, because
        // onCreateLoader reads the album and sort order from them.
        arguments = args
        loader.initLoader(1, arguments, this)

        // A missing album extra throws here.
        val album = arguments!!.getParcelable<Album>("album")!!
        playerGlue.title = album.name
        playerGlue.subtitle = "Subtitle"

        RecentAlbums.getInstance(context!!).add(album)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val album = arguments!!.getParcelable<Album>("album")!!
        // Appended to the DATE_TAKEN sort, so the extra is expected to hold a SQL order word such
        // as ASC or DESC.
        val order = arguments!!.getString("sort_order")

        return CursorLoader(
            activity!!.applicationContext,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_TAKEN
            ),
            "${MediaStore.Images.Media.BUCKET_ID} = ?",
            arrayOf("${album.id}"),
            "${MediaStore.Images.Media.DATE_TAKEN} $order"
        )
    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        // The loader closes the cursor it replaces, so every result goes in. An empty result or a
        // null cursor leaves the player unprepared, so nothing is shown.
        photoPagerAdapter.swapCursor(data)
        if (data != null && data.moveToFirst()) {
            // Defaults to 0 when the intent has no position; setCurrentItem with false jumps there
            // without a scroll animation.
            val initialPosition = arguments!!.getInt("item_position")
            viewPager.setCurrentItem(initialPosition, false)

            // The glue is marked prepared only once there is at least one row to show.
            playerGlue.onPlayerPrepared()
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        photoPagerAdapter.swapCursor(null)
    }

    override fun setPictureFitAction(action: Int) {
        appPreferences.pictureMode = action
        applySlidePresenter(action)
    }

    private fun applySlidePresenter(pictureMode: Int) {
        val presenter = if (pictureMode == PictureFitAction.INDEX_PAN)
            panningSlidePresenter else photoSlidePresenter
        // The fill flag is set even when panning is chosen, so the plain presenter keeps the
        // current mode for a later switch.
        photoSlidePresenter.setFillScreenEnabled(pictureMode == PictureFitAction.INDEX_FILL)
        // The presenter is reassigned only when it differs, so choosing the same mode again leaves
        // the adapter as it is.
        if (photoPagerAdapter.presenter != presenter) {
            photoPagerAdapter.presenter = presenter
        }
    }

    override fun setReverseOrder(reverse: Boolean) {
        photoPagerAdapter.setReverseOrder(reverse)
    }

    override fun getPlayingItem(): Any? {
        // Returns null whenever the pager's adapter is not a RecyclerObjectAdapter.
        val baseAdapter = (viewPager.adapter as? RecyclerObjectAdapter) ?: return null
        return baseAdapter.getObject(viewPager.currentItem)
    }

    override fun onDurationUpdate(duration: Long) {
        // Keeps the pan transition the same length as each slide.
        panningSlidePresenter.transitionDuration = duration
    }

    private fun updateCurrentPagePlaybackState() {
        // Returns quietly when the current page has no bound view holder yet or holds another
        // type.
        val currentPage = getViewHolderAtCurrentPosition() as? PhotoSlideshowAdapter.ViewHolder
            ?: return

        currentPage.onSlideshowPlaybackChanged(playerGlue.isPlaying)
    }

    private fun getViewHolderAtCurrentPosition(): RecyclerView.ViewHolder? {
        val child = viewPager.getChildAt(0) as RecyclerView
        // Null if the page at the current position is not laid out.
        return child.findViewHolderForAdapterPosition(viewPager.currentItem)
    }

    fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        // Only key-down events are handled, and none while locked or while the controls overlay is
        // visible, so the overlay's own buttons get the keys.
        if (event.action != KeyEvent.ACTION_DOWN || locked || isControlsOverlayVisible) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                playerGlue.previous()
                true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (playerGlue.isPlaying) {
                    playerGlue.pause()
                } else {
                    playerGlue.play()
                    // tickle briefly brings back the controls so the user sees that playback
                    // resumed.
                    tickle()
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                playerGlue.next()
                true
            }
            else -> false
        }
    }

    /**
     * Keeps the visible page in step with the glue's play state, both when it changes and when
     * playback completes.
     */
    private inner class PlaybackListener : PlayerCallback() {
        override fun onPlayStateChanged(glue: PlaybackGlue?) {
            updateCurrentPagePlaybackState()
        }

        override fun onPlayCompleted(glue: PlaybackGlue?) {
            updateCurrentPagePlaybackState()
        }

        override fun onPreparedStateChanged(glue: PlaybackGlue?) {
        }
    }

}
