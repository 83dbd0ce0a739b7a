package com.renvetix.tvgallery.player.action

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

import androidx.leanback.widget.PlaybackControlsRow

import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.util.getIconHighlightColor
import com.renvetix.tvgallery.util.getStyledDrawable

/**
 * Action to show slideshow repeat mode: supported modes are:
 * either 1. No repeat ie slideshow will stop at the end
 * or 2. Repeat all ie the slideshow will continue and
 * repeat from first image
 */
class RepeatAction(context: Context) : PlaybackControlsRow.MultiAction(R.id.lb_control_repeat) {

    /**
     * The icon and label arrays are both filled at these two slots, so the action toggles between
     * exactly two states.
     */
    companion object {
        val INDEX_NONE = 0
        val INDEX_ALL = 1
    }

    init {
        // The drawable must not be null, because the double assertion on the next line throws if
        // it is or if it has no constant state.
        val baseImage = getStyledDrawable(context, R.styleable.lbPlaybackControlsActionIcons_repeat)

        val highlightColor = getIconHighlightColor(context)
        // newDrawable().mutate() produces an independent copy, so tinting it leaves the base icon
        // used for INDEX_NONE untouched.
        val selectedImage = baseImage!!.constantState!!.newDrawable().mutate()
        // SRC_ATOP keeps the icon's alpha shape and replaces its visible pixels with the highlight
        // color.
        selectedImage.colorFilter = PorterDuffColorFilter(
            highlightColor, PorterDuff.Mode.SRC_ATOP
        )
        val drawables = arrayOfNulls<Drawable>(2)
        drawables[INDEX_NONE] = baseImage
        drawables[INDEX_ALL] = selectedImage
        setDrawables(drawables)

        val resources = context.resources
        val labels = arrayOfNulls<String>(2)
        labels[INDEX_NONE] = resources.getString(R.string.lb_playback_controls_repeat_all)
        labels[INDEX_ALL] = resources.getString(R.string.lb_playback_controls_repeat_none)
        setLabels(labels)
    }
}
