/*
 * Counts a fixed duration down on a Handler loop. The updater subtracts the wall-clock time since
 * the last tick, fires the callback and reposts itself until nothing remains; pause stops the loop
 * and keeps the remainder.
 */
package com.renvetix.tvgallery.player

import android.os.Handler
import kotlin.math.max

class SimpleTimer(val duration: Long) {
    private val handler = Handler()
    private val updater = Updater()
    private var timestamp = 0L
    private var timer = duration

    var callback: (() -> Unit)? = null

    val elapsed: Long
        get() = duration - timer

    val remaining: Long
        get() = timer

    fun start() {
        // A finished timer starts again from the full duration.
        if (timer == 0L) reset()
        updateTimestamp()
        handler.post(updater)
    }

    fun pause() {
        handler.removeCallbacks(updater)
    }

    fun reset() {
        timer = duration
        callback?.invoke()
    }

    private fun updateTimestamp() {
        timestamp = System.currentTimeMillis()
    }

    private inner class Updater : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            // Clamped at zero, so 200 ms left and a 300 ms gap give 0, which ends the loop.
            timer = max(timer - (currentTime - timestamp), 0L)
            timestamp = currentTime
            callback?.invoke()
            if (timer > 0) handler.post(this)
        }
    }
}
