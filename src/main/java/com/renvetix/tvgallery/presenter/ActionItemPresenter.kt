/*
 * Shows leanback Action items as fixed-size focusable tiles inflated from a layout, caching icon
 * and label views in a holder at creation so binding only copies the action's icon and first label
 * into them.
 */
package com.renvetix.tvgallery.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter

import com.renvetix.tvgallery.R

class ActionItemPresenter : Presenter() {

    /**
     * Looks up the child views once per inflated view, so rebinding avoids repeated searches.
     */
    class ActionViewHolder(view: View) : ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.icon)
        val label: TextView = view.findViewById(R.id.label)
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val view = LayoutInflater.from(parent!!.context)
            .inflate(R.layout.grid_action_button, parent, false)

        view.isFocusable = true
        view.isFocusableInTouchMode = true

        val resources = parent.resources
        // The size comes from the photo item dimension resources and replaces whatever size the
        // layout's root declares.
        val width = resources.getDimensionPixelSize(R.dimen.photo_item_width)
        val height = resources.getDimensionPixelSize(R.dimen.photo_item_height)

        view.layoutParams = ViewGroup.LayoutParams(width, height)

        return ActionViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        // Items must be Action instances and holders must come from onCreateViewHolder, otherwise
        // these casts throw.
        val action = item as Action
        val actionHolder = viewHolder as ActionViewHolder

        actionHolder.icon.setImageDrawable(action.icon)
        actionHolder.label.text = action.label1
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // NOOP
    }

}
