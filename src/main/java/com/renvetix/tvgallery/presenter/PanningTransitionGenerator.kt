/*
 * Gives KenBurnsView transitions that pan between random crops of the drawable. Each crop has the
 * viewport's shape and is shifted to centre on a face when FaceDatabase has one for the Uri tagged
 * on the view. Transitions are chained: the destination of one becomes the source of the next, so
 * the motion continues without jumps. The chain starts again from a fresh random source when the
 * drawable bounds change or the viewport's aspect ratio no longer matches the last destination.
 * Duration and interpolator are read when each transition is built.
 */
package com.renvetix.tvgallery.presenter

import android.graphics.RectF
import android.net.Uri
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.math.MathUtils
import com.flaviofaria.kenburnsview.KenBurnsView
import com.flaviofaria.kenburnsview.Transition
import com.flaviofaria.kenburnsview.TransitionGenerator
import com.renvetix.tvgallery.R
import com.renvetix.tvgallery.util.FaceDatabase
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

class PanningTransitionGenerator @JvmOverloads constructor(
    private val view: KenBurnsView,
    transitionDuration: Long = DEFAULT_TRANSITION_DURATION,
    transitionInterpolator: Interpolator = AccelerateDecelerateInterpolator()
) : TransitionGenerator {

    private val random = Random(System.currentTimeMillis())

    /**
     * Chain state: the last transition returned and a copy of the drawable bounds it was built
     * for.
     */
    private var lastGenTrans: Transition? = null
    private var lastDrawableBounds: RectF? = null
    private var mTransitionDuration: Long = 0L
    private lateinit var mTransitionInterpolator: Interpolator

    /**
     * The smallest crop as a fraction of the largest viewport-shaped crop. With 0.9, crops range
     * from 90% to 100% of that size, so the zoom between two transitions stays small.
     */
    var minRectFactor: Float = MIN_RECT_FACTOR // value between 0 and 1
    val faceDatabase = FaceDatabase.getInstance(view.context)

    init {
        setTransitionDuration(transitionDuration)
        setTransitionInterpolator(transitionInterpolator)
    }

    override fun generateNextTransition(drawableBounds: RectF, viewport: RectF): Transition? {
        var currDstRect: RectF? = lastGenTrans?.destinyRect
        var isDifferentBounds = true
        var isDifferentAspectRatio = true

        if (currDstRect != null) {
            // The bounds are compared by value with the stored copy, so a new RectF with equal
            // coordinates still continues the chain.
            isDifferentBounds = drawableBounds != lastDrawableBounds
            isDifferentAspectRatio = !haveSameAspectRatio(currDstRect, viewport)
        }
        if (currDstRect == null || isDifferentBounds || isDifferentAspectRatio) {
            currDstRect = generateRandomRect(drawableBounds, viewport)
        }

        val nextSrcRect = currDstRect
        val nextDstRect = generateRandomRect(drawableBounds, viewport)
        lastGenTrans =
            Transition(nextSrcRect, nextDstRect, mTransitionDuration, mTransitionInterpolator)
        // A copy is stored so the next comparison uses these values even if the passed object
        // changes later.
        lastDrawableBounds = RectF(drawableBounds)

        return lastGenTrans
    }

    /**
     * Ratios are rounded to three decimals and may differ by up to 0.01. For example, 1.778 (16:9)
     * and 1.770 differ by 0.008 and count as the same.
     */
    private fun haveSameAspectRatio(r1: RectF, r2: RectF): Boolean {
        val r1Ratio = truncate(getRectRatio(r1), 3)
        val r2Ratio = truncate(getRectRatio(r2), 3)
        return abs(r1Ratio - r2Ratio) <= 0.01f
    }

    /**
     * Rounds to the nearest value rather than cutting off digits: 1.23456 with 3 places becomes
     * 1235 / 1000 = 1.235.
     */
    private fun truncate(f: Float, decimalPlaces: Int): Float {
        val base = 10.0.pow(decimalPlaces).toFloat()
        return (f * base).roundToInt() / base
    }

    private fun getRectRatio(rect: RectF): Float {
        // A zero-height rect gives ratio 0 instead of dividing by zero.
        return if (rect.height() != 0f) rect.width() / rect.height() else 0f
    }

    private fun generateRandomRect(drawableBounds: RectF, viewportRect: RectF): RectF {
        val drawableBoundsRatio = getRectRatio(drawableBounds)
        val viewportRatio = getRectRatio(viewportRect)
        val baseWidth: Float
        val baseHeight: Float

        // The base size is the largest viewport-shaped rect that fits in the drawable. A drawable
        // wider than the viewport is limited by its height, otherwise by its width. Example: a
        // 4000x2000 drawable and a 1920x1080 viewport have ratios 2.0 > 1.78, so the base height
        // is 2000 and the base width is 2000 / 1080 * 1920 ≈ 3555.6.
        if (drawableBoundsRatio > viewportRatio) {
            baseWidth = drawableBounds.height() / viewportRect.height() * viewportRect.width()
            baseHeight = drawableBounds.height()
        } else {
            baseWidth = drawableBounds.width()
            baseHeight = drawableBounds.width() / viewportRect.width() * viewportRect.height()
        }

        // The random part is rounded to two decimals, so with 0.9 the factor is 0.9 + 0.1 * r,
        // which lies between 0.9 and 1.0.
        val rectFactor = minRectFactor + (1 - minRectFactor) * truncate(random.nextFloat(), 2)

        val rectWidth = rectFactor * baseWidth
        val rectHeight = rectFactor * baseHeight
        // This is the slack left for random placement, truncated to Int. nextInt needs a positive
        // bound, so zero or negative slack places the crop at 0. In the example with factor 1.0,
        // the width slack is 444, so left falls in 0..443, and the height slack is 0, so top is 0.
        val maxRandomWidth = (drawableBounds.width() - rectWidth).toInt()
        val maxRandomHeight = (drawableBounds.height() - rectHeight).toInt()
        val randomLeft = if (maxRandomWidth > 0) random.nextInt(maxRandomWidth) else 0
        val randomTop = if (maxRandomHeight > 0) random.nextInt(maxRandomHeight) else 0

        var nextRect =
            RectF(
                randomLeft.toFloat(), randomTop.toFloat(),
                (randomLeft + rectWidth), randomTop + rectHeight
            )

        // correct rect coordinates based on faces on drawableBounds

        val uri: Uri? = view.getTag(R.id.uri) as? Uri
        // Moves the crop so its centre lands on the face centre, then clamps it to 0..right -
        // width and 0..bottom - height, keeping its size. Example: left 200, width 3555.6 gives
        // centre 1977.8. A face at x 2600 moves left to 822.2, which is clamped to 444.4.
        if (uri != null && faceDatabase.hasFace(uri)) {
            val faceRect = faceDatabase.getFaceRect(uri, drawableBounds)

            val deltaTop = faceRect.centerY() - nextRect.centerY()
            val deltaLeft = faceRect.centerX() - nextRect.centerX()

            val newLeft = MathUtils.clamp(
                nextRect.left + deltaLeft,
                0f,
                drawableBounds.right - nextRect.width()
            )
            val newTop = MathUtils.clamp(
                nextRect.top + deltaTop,
                0f,
                drawableBounds.bottom - nextRect.height()
            )

            nextRect.offsetTo(newLeft, newTop)
        }
        return nextRect
    }

    /**
     * The value is read only when the next transition is built, so the running transition keeps
     * its old duration.
     */
    fun setTransitionDuration(transitionDuration: Long) {
        mTransitionDuration = transitionDuration
    }

    fun setTransitionInterpolator(interpolator: Interpolator) {
        mTransitionInterpolator = interpolator
    }

    companion object {
        /**
         * Used only when the constructor gets no duration. KenBurnsPresenter passes its own
         * duration, which is 5000 ms unless changed.
         */
        const val DEFAULT_TRANSITION_DURATION = 10000L
        private const val MIN_RECT_FACTOR = 0.9f
    }
}
