/*
 * Runs a ViewPager2 slideshow as a leanback PlayerAdapter. A SimpleTimer measures the current
 * slide, and a Handler posts a runner that calls next once the timer's remaining time has passed.
 * While playing, every move schedules the next one; reaching the last page while playing ends
 * playback through onPlayCompleted. Repeat and shuffle are passed to the pager's adapter when it
 * supports them, and the page transformer is a fade while playing and a depth effect while paused.
 */
package com.renvetix.tvgallery.player

import android.os.Handler
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.viewpager2.widget.ViewPager2
import com.renvetix.tvgallery.adapter.RepeatingShuffleAdapter
import com.renvetix.tvgallery.adapter.ShuffleAdapter
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.player.action.RepeatAction
import com.renvetix.tvgallery.player.viewpager.DepthTransformation
import com.renvetix.tvgallery.player.viewpager.FadeOutTransformation

class SlideshowPlayer(
    private val viewPager: ViewPager2
) :
    PlayerAdapter() {

    private val runner = SlideshowRunner()
    private val handler = Handler()
    private lateinit var slideTimer: SimpleTimer
    private var isPlaying = false

    init {
        // Placeholder timer of the default duration so the lateinit field is set before
        // applySettings replaces it.
        initTimer(AppPreferences.DEFAULT_SLIDE_DURATION)
        updatePageTransformer()
    }

    fun applySettings(preferences: AppPreferences) {
        setRepeatAction(preferences.repeatMode)
        setShuffleAction(preferences.shuffleMode)
        setSlideDuration(preferences.slideDuration)
    }

    /**
     * Prepared means an adapter is set and has at least one page.
     */
    override fun isPrepared() = viewPager.adapter?.let { it.itemCount > 0 } ?: false

    private fun initTimer(duration: Long) {
        slideTimer = SimpleTimer(duration)
        // Each timer tick reports the position, so the progress bar follows the slide timer.
        slideTimer.callback = { callback.onCurrentPositionChanged(this) }
    }

    private fun updatePageTransformer() {
        viewPager.setPageTransformer(
            if (isPlaying) FadeOutTransformation() else DepthTransformation()
        )
    }


    override fun pause() {
        // The runner and the timer both stop, so a later play resumes with the remaining time
        // rather than a full slide.
        handler.removeCallbacks(runner)
        isPlaying = false
        callback.onPlayStateChanged(this)
        slideTimer.pause()
        updatePageTransformer()
    }

    override fun play() {
        // Resumes from what is left: pausing 2000 ms into a 5000 ms slide turns the page 3000 ms
        // after play.
        scheduleNext()
        isPlaying = true
        callback.onPlayStateChanged(this)
        updatePageTransformer()
    }

    override fun previous() {
        if (itemCount == 0) return
        if (viewPager.currentItem > 0) {
            viewPager.currentItem--
            callback.onMetadataChanged(this)
        }
        // The timer resets even on the first page, where previous just restarts the slide's time.
        slideTimer.reset()
        if (isPlaying) scheduleNext()
    }

    override fun next() {
        val itemCount = itemCount
        if (itemCount == 0) return
        val itemIndex = itemCount - 1
        if (viewPager.currentItem < itemIndex) {
            viewPager.currentItem++
            slideTimer.reset()
            callback.onMetadataChanged(this)
        } else if (isPlaying) {
            onPlaybackFinished()
        }
        if (isPlaying) scheduleNext()
    }

    private fun onPlaybackFinished() {
        isPlaying = false
        callback.onPlayCompleted(this)
    }

    override fun setRepeatAction(repeatActionIndex: Int) {
        (viewPager.adapter as? RepeatingShuffleAdapter)?.apply {
            // Only INDEX_ALL enables repeat, and any other index disables it; adapters that are
            // not RepeatingShuffleAdapter are left unchanged.
            repeatEnabled = repeatActionIndex == RepeatAction.INDEX_ALL
        }
    }

    override fun setShuffleAction(shuffleActionIndex: Int) {
        (viewPager.adapter as? ShuffleAdapter)?.apply {
            shuffleEnabled = shuffleActionIndex == PlaybackControlsRow.ShuffleAction.ON
        }
    }

    fun setSlideDuration(duration: Long) {
        // A new timer replaces the old one, so progress within the current slide starts over at
        // the new duration.
        initTimer(duration)
        callback.onDurationChanged(this)
        if (isPlaying) scheduleNext()
    }

    private fun scheduleNext() {
        slideTimer.start()
        // Removing first keeps at most one runner pending, so repeated calls never queue several
        // page turns.
        handler.removeCallbacks(runner)
        handler.postDelayed(runner, nextPageDelay)
    }

    private val nextPageDelay get() = slideTimer.remaining

    override fun isPlaying(): Boolean {
        return isPlaying
    }

    override fun getDuration(): Long {
        return slideTimer.duration
    }

    override fun getCurrentPosition(): Long {
        return slideTimer.elapsed
    }

    override fun getBufferedPosition(): Long {
        // The buffered position equals the current position.
        return currentPosition
    }

    private val itemCount get() = viewPager.adapter?.itemCount ?: 0

    override fun getSupportedActions(): Long {
        return (PlaybackBaseControlGlue.ACTION_SKIP_TO_PREVIOUS or
            PlaybackBaseControlGlue.ACTION_PLAY_PAUSE or
            PlaybackBaseControlGlue.ACTION_SKIP_TO_NEXT or
            PlaybackBaseControlGlue.ACTION_REPEAT or
            PlaybackBaseControlGlue.ACTION_SHUFFLE).toLong()
    }

    private inner class SlideshowRunner() : Runnable {

        override fun run() {
            next()
        }
    }
}
