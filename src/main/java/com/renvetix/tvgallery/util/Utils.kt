/*
 * Shared helpers for theming leanback playback controls, finding the visible fragment, rounding
 * icon corners and showing long toasts.
 */
package com.renvetix.tvgallery.util

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.renvetix.tvgallery.R

fun getIconHighlightColor(context: Context): Int {
  val highlight = TypedValue()
  // Resolving references makes highlight.data the final color value; when the theme lacks the
  // attribute, the leanback no-theme color is used.
  return if (context.theme
      .resolveAttribute(R.attr.playbackControlsIconHighlightColor, highlight, true)
  ) {
    highlight.data
  } else {
    context.resources.getColor(
      R.color.lb_playback_icon_highlight_no_theme
    )
  }
}

fun getStyledDrawable(context: Context, index: Int): Drawable? {
  val icons = TypedValue()
  // References are not resolved here, so icons.data keeps the resource id of the style that holds
  // the icon set.
  if (!context.theme
      .resolveAttribute(R.attr.playbackControlsActionIcons, icons, false)
  ) {
    return null
  }
  val a: TypedArray = context.theme
    .obtainStyledAttributes(
      icons.data, androidx.leanback.R.styleable.lbPlaybackControlsActionIcons
    )
  val drawable: Drawable? = a.getDrawable(index)
  // The drawable is read before recycling, since the array can't be used afterwards.
  a.recycle()
  return drawable
}

fun FragmentManager.getCurrentTopFragment(): Fragment? {
  val backStackEntryCount = this.backStackEntryCount
  // The top back stack entry's name is used as a fragment tag, so this finds only fragments added
  // with a tag equal to that name.
  if (backStackEntryCount > 0) {
    val backStackName =
      this.getBackStackEntryAt(backStackEntryCount - 1).name
    return this.findFragmentByTag(backStackName)
  } else {
    // With an empty back stack, the first non-hidden fragment in the manager's list wins.
    val fragments = this.fragments
    if (!fragments.isEmpty()) {
      for (fragment in fragments) {
        if (!fragment.isHidden) {
          return fragment
        }
      }
    }
  }
  return null
}

fun roundDrawableCorners(resId: Int, resources: Resources): Drawable {
  // The resource must be a bitmap drawable; any other kind fails this cast.
  val iconBitmapDrawable = resources
    .getDrawable(resId, null) as BitmapDrawable
  val iconRoundedDrawable = RoundedBitmapDrawableFactory.create(
   resources,
    iconBitmapDrawable.bitmap
  )
  val radius = resources.getDimensionPixelSize(R.dimen.corner_radius).toFloat()
  iconRoundedDrawable.cornerRadius = radius
  return iconRoundedDrawable
}

fun toast(context: Context, message: String) {
  Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

fun toast(context: Context, @StringRes message: Int) {
  Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
