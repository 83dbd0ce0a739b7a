/*
 * Presents three picture fit modes as states of a leanback multi-state action, filling icons and
 * labels at the positions named by the companion constants so that the inherited index identifies
 * the mode.
 */
package com.renvetix.tvgallery.player.action

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackControlsRow

import com.renvetix.tvgallery.R

/**
 * Action to present different ways the image contents can fit the
 * contents frame
 */
class PictureFitAction(context: Context) :
    PlaybackControlsRow.MultiAction(R.id.action_image_fit) {

    /**
     * These values are the array positions used below, so the action's index always equals one of
     * them; the arrays are sized three to cover exactly 0 to 2.
     */
    companion object {
        // order of the icons and labels respectively
        val INDEX_FIT = 0
        val INDEX_FILL = 1
        val INDEX_PAN = 2
    }

    init {
        val resources = context.resources

        val drawables = arrayOfNulls<Drawable>(3)
        drawables[INDEX_FIT] = resources.getDrawable(R.drawable.ic_scale_fit, null)
        drawables[INDEX_FILL] = resources.getDrawable(R.drawable.ic_scale_fill, null)
        drawables[INDEX_PAN] = resources.getDrawable(R.drawable.ic_scale_pan, null)

        setDrawables(drawables)

        val labels = arrayOfNulls<String>(3)

        labels[INDEX_FIT] = context.getString(R.string.picture_mode_fit)
        labels[INDEX_FILL] = context.getString(R.string.picture_mode_fill)
        labels[INDEX_PAN] = context.getString(R.string.picture_mode_panning)

        setLabels(labels)
    }
}
