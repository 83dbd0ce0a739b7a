/*
 * Shows photos from a cursor as full-size slides. The mapper turns each row into a Photo, and a
 * swappable presenter handles view creation, binding and window attach and detach. The adapter
 * holds no view logic of its own, and every item uses the single view type the presenter reports,
 * so replacing the presenter rebuilds all items. Presenters also receive attach and detach calls
 * so they can track the adapter they serve.
 */
package com.renvetix.tvgallery.adapter

import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.model.PhotoCursorMapper

class PhotoSlideshowAdapter(
    presenter: Presenter<Photo>,
    private val mapper: PhotoCursorMapper
) : BaseCursorAdapter<PhotoSlideshowAdapter.ViewHolder>() {

    /**
     * Swapping detaches the old presenter before attaching the new one, then redraws all rows,
     * since the existing views were built by the old presenter.
     */
    var presenter: Presenter<Photo> = presenter
        set(value) {
            field.onDetachedFromAdapter(this@PhotoSlideshowAdapter)
            field = value
            field.onAttachedToAdapter(this@PhotoSlideshowAdapter)
            notifyDataSetChanged()
        }

    init {
        // The initial presenter has no predecessor to detach
        presenter.onAttachedToAdapter(this)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = presenter.onCreateView(parent)

        // Forces each slide to fill the list in both directions.
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)

        return presenter.createViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, cursor: Cursor) {
        // The cast throws ClassCastException if the mapper yields anything other than a Photo.
        presenter.onBindView(holder, mapper.convert(cursor) as Photo)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        presenter.onViewAttachedToWindow(holder.itemView)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        presenter.onViewDetachedFromWindow(holder.itemView)
    }

    override fun getObject(cursor: Cursor): Any? {
        return mapper.convert(cursor)
    }

    override fun getItemViewType(position: Int): Int {
        return presenter.getViewType()
    }

    abstract class Presenter<T> {

        abstract fun getViewType() : Int

        abstract fun onCreateView(parent: ViewGroup): View

        open fun createViewHolder(view: View): ViewHolder {
            return ViewHolder(view)
        }

        open fun onAttachedToAdapter(adapter: PhotoSlideshowAdapter) {}

        open fun onDetachedFromAdapter(adapter: PhotoSlideshowAdapter) {}

        abstract fun onBindView(holder: ViewHolder, item: T)

        open fun onViewAttachedToWindow(view: View) {}

        open fun onViewDetachedFromWindow(view: View) {}
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        open fun onSlideshowPlaybackChanged(isPlaying: Boolean) {}
    }
}
