/*
 * Shows a Photo as a still ImageView slide in the slideshow adapter. Fill mode scales it to fill
 * the screen with center-crop; otherwise it fits the screen with center-inside. The adapter
 * reference is held only between onAttachedToAdapter and onDetachedFromAdapter. Toggling fill mode
 * therefore rebinds all slides only while the presenter is attached; otherwise the new mode
 * applies at the next bind.
 */
package com.renvetix.tvgallery.presenter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.adapter.PhotoSlideshowAdapter
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.util.FaceDatabase

class PhotoSlidePresenter : PhotoSlideshowAdapter.Presenter<Photo>() {

    private var fillScreen: Boolean = false
    private var adapter: PhotoSlideshowAdapter? = null

    override fun onAttachedToAdapter(adapter: PhotoSlideshowAdapter) {
        this.adapter = adapter
    }

    override fun onDetachedFromAdapter(adapter: PhotoSlideshowAdapter) {
        this.adapter = null
    }

    fun setFillScreenEnabled(enabled: Boolean) {
        // Ignoring an unchanged value avoids a needless full rebind of every slide.
        if (fillScreen == enabled) return
        fillScreen = enabled
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(parent: ViewGroup): View {
        return ImageView(parent.context)
    }

    override fun onBindView(holder: PhotoSlideshowAdapter.ViewHolder, item: Photo) {
        val imageView = holder.itemView as ImageView
        // The tag and the face preload use the same Uri key as KenBurnsPresenter's binding.
        imageView.setTag(R.id.uri, item.uri)
        FaceDatabase.getInstance(imageView.context).preload(item.uri)

        val options = RequestOptions
            .formatOf(DecodeFormat.PREFER_ARGB_8888)
            .placeholder(R.drawable.slide_placeholder)

        Glide.with(imageView.context)
            .load(item.uri)
            .apply(if (fillScreen) options.centerCrop() else options.centerInside())
            .into(imageView)
    }

    /**
     * Type 0 keeps these plain slides apart from KenBurnsPresenter's type 1 views.
     */
    override fun getViewType(): Int = 0
}
