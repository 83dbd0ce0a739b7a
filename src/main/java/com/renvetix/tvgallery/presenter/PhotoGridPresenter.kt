/*
 * Shows a Photo as a fixed-size, focusable thumbnail in a leanback grid. Glide loads the image
 * center-cropped with a cross-fade and shows a broken-image drawable if loading fails.
 */
package com.renvetix.tvgallery.presenter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.model.Photo

class PhotoGridPresenter : Presenter() {
    /**
     * parent is asserted non-null. The cell size comes from dimen resources, so every thumbnail
     * gets the same bounds whatever the image size.
     */
    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        with(ImageView(parent!!.context)) {
            setBackgroundResource(R.drawable.bg_selectable_grid_item)
            isFocusable = true
            isFocusableInTouchMode = true
            with(parent.resources) {
                layoutParams = ViewGroup.LayoutParams(
                    getDimensionPixelSize(R.dimen.photo_item_width),
                    getDimensionPixelSize(R.dimen.photo_item_height)
                )
            }
            return ViewHolder(this)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
        // Both casts assume that the selector sends only Photo items here and that the holder's
        // view came from onCreateViewHolder; anything else throws.
        val photo = item as Photo
        val imageView = viewHolder!!.view as ImageView
        Glide.with(imageView.context)
            .load(photo.uri)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(
                RequestOptions
                    .errorOf(R.drawable.ic_broken_image)
                    .centerCrop()
            )
            .into(imageView)
    }

    /**
     * Nothing is released here. The next Glide into() on the same ImageView replaces the request
     * made by the earlier bind.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // Do nothing.
    }
}
