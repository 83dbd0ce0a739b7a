/*
 * Shows each Photo in the slideshow adapter as a panning and zooming KenBurnsView, with the bitmap
 * loaded by Glide. Each created view gets its own PanningTransitionGenerator, and the list of them
 * lets a change to transitionDuration reach views that already exist. Playback state moves from
 * the holder into the shared isPlaying flag. onViewAttachedToWindow reads that flag to decide
 * whether a reattached view resumes, while binding and detaching pause the view.
 */
package com.renvetix.tvgallery.presenter

import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.flaviofaria.kenburnsview.KenBurnsView
import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.adapter.PhotoSlideshowAdapter
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.util.FaceDatabase

class KenBurnsPresenter : PhotoSlideshowAdapter.Presenter<Photo>() {

    private val defaultDuration = 5000L

    /**
     * Grows by one entry in each onCreateView, so the duration setter can reach the generators of
     * every view created so far.
     */
    private val transitionGenerators = mutableListOf<PanningTransitionGenerator>()

    var transitionDuration = defaultDuration
        set(value) {
            field = value
            transitionGenerators.forEach { it.setTransitionDuration(value) }
        }

    private var isPlaying = false

    inner class Holder(itemView: View) : PhotoSlideshowAdapter.ViewHolder(itemView) {
        /**
         * The state is stored on the presenter rather than the holder, so it also decides whether
         * views attached later resume.
         */
        override fun onSlideshowPlaybackChanged(isPlaying: Boolean) {
            super.onSlideshowPlaybackChanged(isPlaying)
            this@KenBurnsPresenter.isPlaying = isPlaying
            val kenBurnsView = itemView as KenBurnsView
            if (isPlaying) kenBurnsView.resume() else kenBurnsView.pause()
        }
    }

    override fun onCreateView(parent: ViewGroup): View {
        val kenBurnsView = KenBurnsView(parent.context)
        val transitionGenerator = PanningTransitionGenerator(kenBurnsView, transitionDuration)
        transitionGenerators.add(transitionGenerator)
        kenBurnsView.setTransitionGenerator(transitionGenerator)
        return kenBurnsView
    }

    override fun onBindView(holder: PhotoSlideshowAdapter.ViewHolder, item: Photo) {
        val kenBurnsView = holder.itemView as KenBurnsView

        FaceDatabase.getInstance(kenBurnsView.context).preload(item.uri)

        // PanningTransitionGenerator reads this tag to look up faces for its crops, so the tag has
        // to name the photo being loaded into this view.
        kenBurnsView.setTag(R.id.uri, item.uri)
        // A freshly bound view stays still until a playback change or an attach while isPlaying
        // resumes it.
        kenBurnsView.pause()

        val options = RequestOptions
            .formatOf(DecodeFormat.PREFER_ARGB_8888)
            .placeholder(R.drawable.slide_placeholder)
            .disallowHardwareConfig()

        Glide.with(kenBurnsView.context)
            .load(item.uri)
            .apply(options)
            .into(kenBurnsView)
    }

    override fun onViewAttachedToWindow(view: View) {
        if (isPlaying) (view as? KenBurnsView)?.resume()
    }

    override fun onViewDetachedFromWindow(view: View) {
        (view as? KenBurnsView)?.pause()
    }

    override fun createViewHolder(view: View): PhotoSlideshowAdapter.ViewHolder {
        return Holder(view)
    }

    /**
     * Keeps these views apart from PhotoSlidePresenter's views, which use type 0.
     */
    override fun getViewType(): Int = 1
}
