package com.renvetix.tvgallery.player.viewpager

import android.view.View

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs
import kotlin.math.max

class ZoomOutTransformation : ViewPager2.PageTransformer {

    /**
     * These floors keep neighbouring pages at 65% size and 30% opacity instead of shrinking them
     * to nothing.
     */
    private val MIN_SCALE = 0.65f
    private val MIN_ALPHA = 0.3f

    override fun transformPage(page: View, position: Float) {

        // Pages keep the pager's default horizontal slide, and only scale and alpha change.
        page.translationX = 0f

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.

            page.alpha = 1f
            page.scaleX = 1f
            page.scaleY = 1f

        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            page.scaleX = max(MIN_SCALE, 1f - abs(position))
            page.scaleY = max(MIN_SCALE, 1f - abs(position))

            page.alpha = max(MIN_ALPHA, 1f - abs(position))

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.alpha = 1f
            page.scaleX = 1f
            page.scaleY = 1f
        }
    }
}
