/*
 * Shows Album items as leanback image cards: creation builds a focusable card with a selectable
 * background, binding fills the title, a pluralized picture count and the cover image loaded by
 * Glide, and unbinding clears the card's images. The main image size is set on every bind rather
 * than at creation.
 */
package com.renvetix.tvgallery.presenter

import android.view.View
import android.view.ViewGroup

import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.model.Album

class AlbumCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val context = parent!!.context
        val cardView = ImageCardView(context)

        cardView.setBackgroundResource(R.drawable.bg_selectable_grid_item)
        val infoArea = cardView.findViewById<View>(R.id.info_field)
        // The info area below the image gets the same background as the card itself.
        infoArea.setBackgroundResource(R.drawable.bg_selectable_grid_item)

        cardView.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        return Presenter.ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        val album = item as Album
        val cardView = viewHolder!!.view as ImageCardView

        val res = cardView.resources

        cardView.titleText = album.name
        // The count serves both to choose the plural form and as the number shown, so 1 and 12 can
        // read differently.
        cardView.contentText = res.getQuantityString(
            R.plurals.pictures_count,
            album.imageCount.toInt(),
            album.imageCount.toInt()
        )

        cardView.setMainImageDimensions(res.getDimensionPixelSize(R.dimen.card_width),
            res.getDimensionPixelSize(R.dimen.card_height))

        // Cross-fades the loaded cover in and shows a broken-image drawable if loading fails.
        Glide.with(cardView.context)
            .load(album.coverUri)
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(RequestOptions.errorOf(R.drawable.ic_broken_image))
            .into(cardView.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {

        val cardView = viewHolder!!.view as ImageCardView
        // Remove references to images so that the garbage collector can free up memory
        cardView.badgeImage = null
        cardView.mainImage = null
    }

}
