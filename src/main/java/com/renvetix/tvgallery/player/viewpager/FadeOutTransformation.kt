/*
 * Pins each page in place by cancelling the pager's own scroll offset and fades it by distance
 * from center, so a page one full width away is fully transparent.
 */
package com.renvetix.tvgallery.player.viewpager

import android.view.View

import androidx.viewpager2.widget.ViewPager2

import kotlin.math.abs

/*
  left page fades, right page shows
 */
class FadeOutTransformation : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        page.scaleX = 1f
        page.scaleY = 1f
        page.translationX = -position * page.width
        page.alpha = 1 - abs(position)
    }
}
