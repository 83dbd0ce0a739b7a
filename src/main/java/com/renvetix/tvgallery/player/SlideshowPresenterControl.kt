/*
 * Callbacks from the playback controls to whatever shows the slides and the current item.
 */
package com.renvetix.tvgallery.player

interface SlideshowPresenterControl {
    fun onDurationUpdate(duration: Long)
    fun setPictureFitAction(action: Int)
    fun setReverseOrder(reverse: Boolean)
    fun getPlayingItem(): Any?
}
