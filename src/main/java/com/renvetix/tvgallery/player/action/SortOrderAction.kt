/*
 * Presents two sort order states as a leanback multi-state action, with icons and labels filled at
 * the positions given by the companion constants.
 */
package com.renvetix.tvgallery.player.action

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackControlsRow

import com.renvetix.tvgallery.R

/**
 * Action to change sort order
 */
class SortOrderAction(context: Context) :
    PlaybackControlsRow.MultiAction(R.id.action_sort) {

    /**
     * Positions in the icon and label arrays; the action's index takes one of these two values.
     */
    companion object {
        val INDEX_DESCENDING = 0
        val INDEX_ASCENDING = 1
    }

    init {
        val resources = context.resources

        val drawables = arrayOfNulls<Drawable>(2)
        drawables[INDEX_DESCENDING] = resources.getDrawable(R.drawable.sort_ascending, null)
        drawables[INDEX_ASCENDING] = resources.getDrawable(R.drawable.sort_descending, null)

        setDrawables(drawables)

        val labels = arrayOfNulls<String>(2)

        // Both states share the same label text, so only the icon tells them apart.
        labels[INDEX_DESCENDING] = context.getString(R.string.sort)
        labels[INDEX_ASCENDING] = context.getString(R.string.sort)

        setLabels(labels)
    }
}
