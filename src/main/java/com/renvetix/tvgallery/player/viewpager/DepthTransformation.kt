package com.renvetix.tvgallery.player.viewpager

import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

/*
  Left page slides as usual, right page stays in place while it
  shrinks and fades out
 */
class DepthTransformation : ViewPager2.PageTransformer {

    private val interpolator: Interpolator = DecelerateInterpolator(2f)

    /**
     * Position 0 is the centered page, -1 is one full width to the left, and +1 is one full width
     * to the right.
     */
    override fun transformPage(page: View, position: Float) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.alpha = 0f
        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            page.alpha = 1f
            // Transform values are reset here because pages are reused and may still carry scale
            // or translation left over from the right-hand branch.
            page.translationX = 0f
            page.scaleX = 1f
            page.scaleY = 1f

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            page.translationX = -position * page.width
            page.alpha = 1 - abs(position)
            // At position 0.5 the page is drawn at half size with half opacity.
            page.scaleX = 1 - abs(position)
            page.scaleY = 1 - abs(position)
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.alpha = 0f
        }
    }
}
