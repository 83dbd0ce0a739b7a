/*
 * Builds the TV home screen: a browse list with rows for recent albums, image albums read from the
 * media store, and settings actions. The row adapters are built in onAttach. The background
 * manager, listeners and root adapter are set once the activity exists, so setupCategories must
 * run before onActivityCreated assigns categoryRowAdapter. A cursor loader groups media store
 * images per bucket and feeds its cursor to the library row, where each row is mapped to an album.
 * Selecting an album schedules a delayed, blurred cover as the backdrop, and clicks open an album
 * grid, settings screens or popups in popup_frame.
 */
package com.renvetix.tvgallery

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics

import androidx.core.content.ContextCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.HeadersBrowseFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.CursorObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvetix.tvgallery.model.Album
import com.renvetix.tvgallery.model.AlbumCursorMapper
import com.renvetix.tvgallery.model.RecentAlbums
import com.renvetix.tvgallery.presenter.ActionItemPresenter
import com.renvetix.tvgallery.presenter.AlbumCardPresenter
import com.renvetix.tvgallery.presenter.IconHeaderItemPresenter
import com.renvetix.tvgallery.util.roundDrawableCorners
import com.renvetix.tvgallery.util.toast

import java.util.HashMap

import jp.wasabeef.glide.transformations.BlurTransformation
import jp.wasabeef.glide.transformations.ColorFilterTransformation

/**
 * The fragment is its own loader callback, so the id passed to initLoader decides which branch of
 * onLoadFinished handles a cursor.
 */
class MainFragment : HeadersBrowseFragment(), LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * With no looper argument, posted background tasks run on the looper of the thread that
     * constructed the fragment.
     */
    private val handler = Handler()
    private lateinit var backgroundManager: BackgroundManager
    /**
     * removeCallbacks matches by instance, so a task can only be cancelled while this field still
     * holds the instance that was posted.
     */
    private var backgroundTask: Runnable = UpdateBackgroundTask()
    private lateinit var metrics: DisplayMetrics
    /**
     * Cover of the most recently selected album. It is read only when the delayed task fires, so a
     * later selection overwrites an earlier one before that one is shown.
     */
    private var backgroundURI: Uri? = null
    /**
     * Loader ids that onLoadFinished switches on. Only ALBUM_LOADER is ever started here.
     */
    private val CATEGORY_LOADER: Int = 123
    private val ALBUM_LOADER: Int = 124


    private lateinit var categoryRowAdapter: ArrayObjectAdapter
    private lateinit var galleryCursorAdapter: CursorObjectAdapter
    private var videoCursorAdapters: HashMap<Int, CursorObjectAdapter>? = null

    private lateinit var recentsAdapter: ArrayObjectAdapter
    private lateinit var licenseManager: LicenseManager
    private lateinit var loader: LoaderManager

    private lateinit var recentAlbums: RecentAlbums


    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast requires App to be the application class; any other class throws
        // ClassCastException here.
        licenseManager = (context.applicationContext as App).getLicenseManager()
        recentAlbums = RecentAlbums.getInstance(context)
        setupCategories()
        videoCursorAdapters = HashMap()
        // Without storage permission no loader starts, the library row keeps an empty adapter, and
        // loader stays uninitialised.
        if ((activity as MainActivity).hasStoragePermission()) {
            loader = LoaderManager.getInstance(this)
            loader.initLoader(ALBUM_LOADER, null, this)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupUIElements()
        setupEventListeners()
        prepareBackgroundManager()

        // Assigned last, after setupCategories filled categoryRowAdapter during onAttach.
        adapter = categoryRowAdapter
    }

    override fun onDestroy() {
        // A background update still pending would run with no activity
        handler.removeCallbacks(backgroundTask)
        super.onDestroy()
    }

    private fun prepareBackgroundManager() {
        val activity = activity!!
        backgroundManager = BackgroundManager.getInstance(activity)
        backgroundManager.attach(activity.window)
        backgroundTask = UpdateBackgroundTask()
        // The screen size measured here later sets the size of the background bitmap.
        metrics = DisplayMetrics()
        // what's more proper way to get the screen's dimensions?
        activity.windowManager.defaultDisplay.getMetrics(metrics)
    }

    private fun setupCategories() {

        // Rows end up ordered recents (if any), library, settings, because updateRecents inserts
        // its row at index 0 before the other two are added.
        categoryRowAdapter = ArrayObjectAdapter(ListRowPresenter())

        updateRecents()

        // Header ids are drawable resource ids, not positions.
        var header = HeaderItem(R.drawable.ic_albums.toLong(), getString(R.string.library))

        val cardPresenter = AlbumCardPresenter()
        // Starts with no cursor. onLoadFinished swaps one in, and AlbumCursorMapper turns each
        // grouped row into an item.
        galleryCursorAdapter = CursorObjectAdapter(cardPresenter)
        galleryCursorAdapter.setMapper(AlbumCursorMapper())
        categoryRowAdapter.add(ListRow(header, galleryCursorAdapter))

        header = HeaderItem(R.drawable.ic_settings.toLong(), getString(R.string.settings))
        val gridRowAdapter = ArrayObjectAdapter(ActionItemPresenter())

        val theme = activity!!.theme
        gridRowAdapter.add(
            Action(
                R.id.action_settings.toLong(),
                getString(R.string.settings), null,
                resources.getDrawable(R.drawable.ic_settings, theme)
        ))
        gridRowAdapter.add(
            Action(
                R.id.action_about.toLong(), getString(R.string.about),
                null, resources.getDrawable(R.drawable.ic_info, theme)
        ))
        gridRowAdapter.add(
            Action(
                R.id.action_feedback.toLong(), getString(R.string.feedback),
                null, resources.getDrawable(R.drawable.ic_feedback, theme)
        ))
        // The premium label is fixed from the license state at attach time. The click handler
        // checks the license again, so a later purchase is honoured on click even though the label
        // does not change.
        gridRowAdapter.add(getPremiumAction(theme))

        categoryRowAdapter.add(ListRow(header, gridRowAdapter))
    }

    /**
     * Returns an Action which can show details of the premium version, or invoke the purchase
     * flow.
     */
    private fun getPremiumAction(theme: Resources.Theme): Action {
        // Both branches use action_premium as the id, so the click handler treats them alike; only
        // the title differs.
        if (licenseManager.isPurchased) {
            return Action(
                R.id.action_premium.toLong(),
                getString(R.string.status_premium_user), null,
                resources.getDrawable(R.drawable.ic_premium, theme)
            )

        }
        return Action(
            R.id.action_premium.toLong(), getString(R.string.purchase_premium_call_to_action),
            null, resources.getDrawable(R.drawable.ic_premium, theme)
        )
    }

    private fun setupUIElements() {
        val activity = activity!!
        badgeDrawable = roundDrawableCorners(R.mipmap.app_banner, activity.resources)
        headersState = BrowseSupportFragment.HEADERS_ENABLED
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(activity, R.color.primary_dark)
        // Every header, whatever its item, is drawn by a new IconHeaderItemPresenter.
        setHeaderPresenterSelector(object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return IconHeaderItemPresenter()
            }
        })
    }

    private fun setupEventListeners() {
        onItemViewClickedListener = ItemViewClickedListener()
        onItemViewSelectedListener = ItemViewSelectedListener()
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        // The COUNT aggregate depends on the GROUP BY that the selection adds. _ID then comes from
        // one image within each bucket.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            "COUNT(" + MediaStore.Images.Media._ID + ") AS image_count"
         )

        // Closes the implicit WHERE clause so that images are grouped per album
        val selection = "1) GROUP BY bucket_id, ("+MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME

        val selectionArgs = null

        // The loader holds the application context, not the activity. context!! throws if the
        // fragment is detached.
        return CursorLoader(this.context!!.applicationContext, collection,projection,selection,selectionArgs,null)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        val id = loader.id
        if (id == CATEGORY_LOADER) {
            // Category results are not shown
        } else if (id == ALBUM_LOADER) {
            // changeCursor installs the new cursor and closes the previous one, so the library row
            // redraws from fresh data.
            galleryCursorAdapter.changeCursor(data)
            // The first delivery hides the header panel so the rows take the screen. Each later
            // delivery refreshes recents instead, since the library row already updated from the
            // new cursor.
            if (firstLoad) {
                showHeaders(false)
                firstLoad = false
            } else {
                updateRecents()
            }
        }
    }

    private fun updateRecents() {
        // With no recents nothing is added or changed, so an existing recents row keeps its old
        // items.
        if (recentAlbums.hasRecents()) {
            // Create the recents row on first use
            if (!::recentsAdapter.isInitialized) {
                recentsAdapter = ArrayObjectAdapter(AlbumCardPresenter())
                var header = HeaderItem(R.drawable.ic_recent.toLong(), getString(R.string.recents))
                categoryRowAdapter.add(0, ListRow(header, recentsAdapter))
            }
            // A null diff callback makes setItems replace the whole row instead of applying
            // item-by-item changes.
            recentsAdapter.setItems(recentAlbums.getRecents(), null)
        }
    }


    private fun startBackgroundTimer() {
        // Cancelling first makes this a debounce. When selection moves faster than
        // BACKGROUND_UPDATE_DELAY, only the last selected cover is loaded.
        handler.removeCallbacks(backgroundTask)
        handler.postDelayed(backgroundTask, BACKGROUND_UPDATE_DELAY)
    }

    private fun updateBackground(uri: Uri) {
        // A quarter-size bitmap is enough for a blurred backdrop; a 1920x1080 display requests
        // 480x270.
        val width = metrics.widthPixels / 4
        val height = metrics.heightPixels / 4
        val blurAmount = calculateBlurRadius(width, height)
        // Blur and tint are applied together as one transformation on the decoded bitmap.
        val transform = MultiTransformation(
                BlurTransformation(blurAmount),
                ColorFilterTransformation(resources.getColor(R.color.light_bg_dark_secondary_text, null))
        )

        // Only success is handled, so a failed load leaves the previous backdrop in place.
        Glide.with(activity!!)
                .asBitmap()
                .load(uri)
                .apply(RequestOptions.bitmapTransform(transform))
                .into(object : SimpleTarget<Bitmap>(width, height) {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        backgroundManager.setBitmap(resource)
                    }
                })
    }

    private fun calculateBlurRadius(width: Int, height: Int): Int {
        // The radius scales with the diagonal: 480x270 gives sqrt(303300) ≈ 550.7, which divided
        // by 80 and truncated is 6.
        return (Math.sqrt((width * width + height * height).toDouble()) / 80).toInt()
    }

    /**
     * True until the first album cursor arrives; only onLoadFinished reads and clears it.
     */
    private var firstLoad = true

    private inner class UpdateBackgroundTask : Runnable {

        override fun run() {
            // Does nothing until an album has been selected.
            if (backgroundURI != null) {
                updateBackground(backgroundURI!!)
            }
        }
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
                itemViewHolder: Presenter.ViewHolder?, item: Any?,
                rowViewHolder: RowPresenter.ViewHolder?, row: Row?
        ) {
            // Only album cards change the background. Selecting an action leaves the backdrop and
            // any pending update as they are.
            if (item is Album) {
                backgroundURI = item.coverUri
                startBackgroundTimer()
            }
        }
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder, item: Any,
            rowViewHolder: RowPresenter.ViewHolder, row: Row
        ) {

            // The album itself travels as the "album" extra to the grid screen.
            if (item is Album) {
                val intent = Intent(activity!!, VerticalGridActivity::class.java)
                intent.putExtra("album",item)

                activity!!.startActivity(intent )
            } else if (item is Action) {
                if (item.id == R.id.action_about.toLong()) {
                    // About and settings open the same SettingsActivity and differ only in the XML
                    // resource passed under "resource".
                    startActivity(
                        Intent(context, SettingsActivity::class.java)
                        .putExtra("resource", R.xml.app_info),
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                } else if (item.id == R.id.action_feedback.toLong()) {
                    showFeedbackScreen()
                } else if (item.id == R.id.action_premium.toLong()) {
                    // The license is checked at click time, not taken from the label.
                    if (licenseManager.isPurchased) {
                        toast(context!!, R.string.premium_thank_you)
                    } else {
                        showPurchaseScreen()
                    }
                } else if (item.id == R.id.action_settings.toLong()) {
                    startActivity(
                        Intent(context, SettingsActivity::class.java)
                        .putExtra("resource", R.xml.settings),
                        ActivityOptions.makeSceneTransitionAnimation(activity).toBundle()
                    )
                }
            }
        }
    }

    private fun showPurchaseScreen() {
        val purchaseFragment = PurchaseFragment()
        val args = Bundle()
        // The arguments carry the call-to-action text and the large icon shown by the popup.
        args.putString("status_text", getString(R.string.purchase_premium_call_to_action))
        args.putInt("icon_resource", R.drawable.ic_premium_big)
        purchaseFragment.setArguments(args)
        // add places the popup on top of whatever already sits in popup_frame. The back stack
        // entry lets Back remove it.
        fragmentManager!!.beginTransaction()
                .add(R.id.popup_frame, purchaseFragment)
                .addToBackStack(null)
                .commit()
    }

    private fun showFeedbackScreen() {
        // replace removes any fragment already in popup_frame before showing feedback. Back undoes
        // this through the back stack.
        fragmentManager!!.beginTransaction()
                .replace(R.id.popup_frame, FeedbackFragment())
                .addToBackStack(null)
                .commit()
    }

    companion object {
        /**
         * Milliseconds between the last selection and the start of its background load.
         */
        private const val BACKGROUND_UPDATE_DELAY = 300L
    }
}
