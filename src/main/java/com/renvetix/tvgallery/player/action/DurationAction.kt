/*
 * Presents three slide durations as states of a leanback multi-state action, keeping icons and
 * labels at the same positions as the millisecond values so the inherited index maps to a
 * duration.
 */
package com.renvetix.tvgallery.player.action

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackControlsRow

import com.renvetix.tvgallery.R

/**
 * Action to present a period of time that image slide be visible
 */
/*
 * Note, presently used durations are 5 / 10 / 15 seconds only
 */
class DurationAction(context: Context) :
    PlaybackControlsRow.MultiAction(R.id.action_image_fit) {

    /**
     * Millisecond values in state order, so 10000L sits at index 1 and needs the icon and label at
     * index 1.
     */
    private val durations = arrayOf(
        5000L, 10000L, 15000L
    )

    init {

        val resources = context.resources

        val drawables = arrayOfNulls<Drawable>(durations.size)
        drawables[0] = resources.getDrawable(R.drawable.ic_slideshow_duration_5, null)
        drawables[1] = resources.getDrawable(R.drawable.ic_slideshow_duration_10, null)
        drawables[2] = resources.getDrawable(R.drawable.ic_slideshow_duration_15, null)

        setDrawables(drawables)

        val labels = arrayOfNulls<String>(durations.size)

        labels[0] = resources.getString(R.string.seconds_5)
        labels[1] = resources.getString(R.string.seconds_10)
        labels[2] = resources.getString(R.string.seconds_15)

        setLabels(labels)
    }

    /**
     * Reads the duration for the current state, for example index 2 gives 15000.
     */
    val selectedDuration: Long
        get() = durations[index]

    fun setDuration(duration: Long) {
        val durationIndex = durations.indexOf(duration)
        // A value not in the array, such as 7000, leaves the current state unchanged.
        if (durationIndex >= 0) {
            index = durationIndex
        }
    }

}
