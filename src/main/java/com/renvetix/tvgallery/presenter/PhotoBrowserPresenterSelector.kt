/*
 * Chooses the leanback presenter for each photo-browser item. Photo items go to the grid thumbnail
 * presenter, and every other item, including null, goes to the action presenter. Both presenters
 * are single shared instances, and getPresenters lists them as well.
 */
package com.renvetix.tvgallery.presenter

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.renvetix.tvgallery.model.Photo

class PhotoBrowserPresenterSelector : PresenterSelector() {
    val photoPresenter = PhotoGridPresenter()
    val actionPresenter = ActionItemPresenter()

    override fun getPresenter(item: Any?): Presenter =
        when (item) {
            is Photo -> photoPresenter
            else -> actionPresenter
        }

    override fun getPresenters(): Array<Presenter> = arrayOf(photoPresenter, actionPresenter)
}
