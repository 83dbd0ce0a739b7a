/*
 * Connects the leanback banner control row to a SlideshowPlayer and a SlideshowPresenterControl,
 * and stores repeat, shuffle, picture-fit and slide-duration settings in AppPreferences. Secondary
 * buttons are built with their saved values. Each click advances the button, applies the new value
 * to the player or presenter and writes it back to preferences. Play-state and metadata changes
 * set the subtitle to the current photo's name, and duration updates are forwarded to the
 * presenter.
 */
package com.renvetix.tvgallery.player

import android.content.Context
import androidx.leanback.media.PlaybackBannerControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ControlButtonPresenterSelector
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.Presenter
import com.renvetix.tvgallery.model.AppPreferences
import com.renvetix.tvgallery.model.Photo
import com.renvetix.tvgallery.player.action.DurationAction
import com.renvetix.tvgallery.player.action.PictureFitAction
import com.renvetix.tvgallery.player.action.RepeatAction
import com.renvetix.tvgallery.presenter.SecondaryControlButtonPresenter

class SlideshowControlGlue(
    context: Context,
    adapter: SlideshowPlayer,
    private val presenterControl: SlideshowPresenterControl,
    private val appPreferences: AppPreferences = AppPreferences.getInstance(context)
) :
    PlaybackBannerControlGlue<SlideshowPlayer>(context, intArrayOf(0), adapter) {

    init {
        // Applies the saved repeat, shuffle and duration to the player, so it runs in the same
        // state the buttons are built with.
        adapter.applySettings(appPreferences)
    }

    override fun onCreateSecondaryActions(secondaryActionsAdapter: ArrayObjectAdapter) {
        super.onCreateSecondaryActions(secondaryActionsAdapter)
        // Only secondary buttons use SecondaryControlButtonPresenter, and one instance serves
        // every secondary button.
        val presenterSelector = object : ControlButtonPresenterSelector() {
            val secondaryPresenter = SecondaryControlButtonPresenter()
            override fun getSecondaryPresenter(): Presenter = secondaryPresenter
        }

        secondaryActionsAdapter.presenterSelector = presenterSelector

        // Each action gets its saved index, so the row shows the stored mode; DurationAction takes
        // a duration instead of an index.
        secondaryActionsAdapter.add(RepeatAction(context).apply {
            index = appPreferences.repeatMode
        })
        secondaryActionsAdapter.add(PlaybackControlsRow.ShuffleAction(context).apply {
            index = appPreferences.shuffleMode
        })
        secondaryActionsAdapter.add(PictureFitAction(context).apply {
            index = appPreferences.pictureMode
        })
        secondaryActionsAdapter.add(DurationAction(context).apply {
            setDuration(appPreferences.slideDuration)
        })
    }

    override fun onActionClicked(action: Action) {
        super.onActionClicked(action)
        // super runs first so the base glue still handles its own actions; the when matches the
        // settings actions by type, and any other action falls through unchanged.
        when (action) {
            is RepeatAction -> {
                incrementActionIndex(action)
                playerAdapter.setRepeatAction(action.index)
                appPreferences.repeatMode = action.index
            }
            is PlaybackControlsRow.ShuffleAction -> {
                incrementActionIndex(action)
                playerAdapter.setShuffleAction(action.index)
                appPreferences.shuffleMode = action.index
            }
            is DurationAction -> {
                incrementActionIndex(action)
                // The button advances by index, but the player and preferences take the duration
                // it now selects.
                playerAdapter.setSlideDuration(action.selectedDuration)
                appPreferences.slideDuration = action.selectedDuration
            }
            is PictureFitAction -> {
                incrementActionIndex(action)
                presenterControl.setPictureFitAction(action.index)
                appPreferences.pictureMode = action.index
            }
        }
    }

    /**
     * Lets a caller refresh the prepared state and then the metadata in one step, so the controls
     * and subtitle update together.
     */
    fun onPlayerPrepared() {
        onPreparedStateChanged()
        onMetadataChanged()
    }

    override fun onPlayStateChanged() {
        super.onPlayStateChanged()
        displayCurrentItemMetadata()
    }

    override fun onMetadataChanged() {
        super.onMetadataChanged()
        displayCurrentItemMetadata()
    }

    override fun onUpdateDuration() {
        super.onUpdateDuration()
        presenterControl.onDurationUpdate(playerAdapter.duration)
    }

    private fun displayCurrentItemMetadata() {
        // A null item or one that is not a Photo sets the subtitle to null.
        subtitle = (presenterControl.getPlayingItem() as? Photo)?.name
    }

    private fun incrementActionIndex(action: PlaybackControlsRow.MultiAction) {
        action.nextIndex()
        // The row keeps the old icon until the adapter is told this item changed; the cast relies
        // on the secondary adapter being an ArrayObjectAdapter.
        notifyItemChanged(
            controlsRow.secondaryActionsAdapter as ArrayObjectAdapter, action
        )
    }

}
