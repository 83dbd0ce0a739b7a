/*
 * Shows one album's photos in a five-column leanback grid, loaded from the media store by bucket
 * id and ordered by date taken. PhotoGridFragment reads the album from the launching intent,
 * restores that album's saved sort order and then starts a cursor loader. Each loaded cursor is
 * wrapped with the sort action, which the grid shows first. Clicking that action flips and saves
 * the order and restarts the loader. Clicking a photo opens SlideshowActivity for a result, and on
 * return the grid reselects the photo last shown.
 */
package com.renvetix.tvgallery

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.CursorObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.renvetix.tvgallery.model.ActionCursorWrapper
import com.renvetix.tvgallery.model.Album
import com.renvetix.tvgallery.model.AlbumPreferences
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.model.PhotoBrowserCursorMapper
import com.renvetix.tvgallery.player.action.SortOrderAction
import com.renvetix.tvgallery.presenter.PhotoBrowserPresenterSelector

/**
 * The photos of the album in the "album" extra, led by the sort-order action.
 */
class VerticalGridActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the restored fragment is kept instead of being
        // replaced by a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, PhotoGridFragment())
                .commit()
        }
    }

    class PhotoGridFragment : VerticalGridSupportFragment(), LoaderManager.LoaderCallbacks<Cursor> {

        private lateinit var album: Album
        private lateinit var albumPreferences: AlbumPreferences
        /**
         * All three lateinit fields are set in onCreate before the loader starts, because
         * onCreateLoader and the click handler read them.
         */
        private lateinit var sortOrderAction: SortOrderAction
        /**
         * The mapper is attached in onCreate before any cursor reaches this adapter.
         */
        private val photoAdapter = CursorObjectAdapter(PhotoBrowserPresenterSelector())

        /**
         * Gives the SQL direction for both the loader's ORDER BY and the slideshow's "sort_order"
         * extra; any index other than INDEX_ASCENDING yields DESC.
         */
        private val sortOrder: String
            get() = if (sortOrderAction.index == SortOrderAction.INDEX_ASCENDING) "ASC" else "DESC"

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val context = requireContext()
            // The "album" extra is required; a missing one throws here.
            album = requireActivity().intent.getParcelableExtra("album")!!
            albumPreferences = AlbumPreferences.getInstance(context)
            sortOrderAction = SortOrderAction(context)
            // Must come before initLoader, since sortOrder, read in onCreateLoader, depends on
            // this index.
            sortOrderAction.index = albumPreferences.getSortOrder(album.id)

            title = album.name
            gridPresenter = VerticalGridPresenter().apply { numberOfColumns = COLUMNS }
            photoAdapter.setMapper(PhotoBrowserCursorMapper())
            adapter = photoAdapter
            onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ -> onItemClicked(item) }
            // Loader id 0 is the only one. initLoader reuses an existing loader, so the query runs
            // again only through restartLoader.
            LoaderManager.getInstance(this).initLoader(0, null, this)
        }

        private fun onItemClicked(item: Any?) {
            if (item is SortOrderAction) {
                item.nextIndex()
                // Saved before the restart, so a later opening of this album keeps the order. For
                // example, the default DESC shows photo02, photo01, photo00; one click gives
                // photo00, photo01, photo02.
                albumPreferences.setSortOrder(album.id, item.index)
                LoaderManager.getInstance(this).restartLoader(0, null, this)
            } else if (item is Photo) {
                // The slideshow gets the same album and direction, so its list order matches the
                // grid. For example, the photo at grid position 2 is sent as item_position 1.
                val intent = Intent(requireContext(), SlideshowActivity::class.java)
                    .putExtra("album", album)
                    .putExtra("sort_order", sortOrder)
                    // cursorPosition counts the leading sort action
                    .putExtra("item_position", item.cursorPosition - 1)
                // Started for a result so onActivityResult can move the grid selection to the last
                // photo viewed.
                startActivityForResult(intent, SLIDESHOW_REQUEST)
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == SLIDESHOW_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
                // Adds one for the leading sort action to turn the slideshow's index back into a
                // grid position. For example, item_position 3 selects position 4. A missing extra
                // selects position 1, the first photo.
                setSelectedPosition(data.getIntExtra("item_position", 0) + 1)
            }
        }

        override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
            // Limits the query to this album's bucket with the id as a bound argument, and orders
            // by DATE_TAKEN in the current direction.
            return CursorLoader(
                requireContext().applicationContext,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.DATE_TAKEN
                ),
                "${MediaStore.Images.Media.BUCKET_ID} = ?",
                arrayOf("${album.id}"),
                "${MediaStore.Images.Media.DATE_TAKEN} $sortOrder"
            )
        }

        /**
         * The loader owns its cursors, so they are swapped in, not closed by the adapter.
         */
        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            // A null cursor clears the grid. Otherwise each new load is wrapped again with the
            // same action instance, so the action keeps its place and its index.
            photoAdapter.swapCursor(data?.let { ActionCursorWrapper(it, sortOrderAction) })
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            // Drops the adapter's reference when the loader resets, so the grid stops reading a
            // cursor it no longer owns.
            photoAdapter.swapCursor(null)
        }
    }

    companion object {
        /**
         * Column count given to the grid presenter.
         */
        private const val COLUMNS = 5
        /**
         * Request code that onActivityResult matches to recognise the slideshow's result.
         */
        private const val SLIDESHOW_REQUEST = 1
    }
}
