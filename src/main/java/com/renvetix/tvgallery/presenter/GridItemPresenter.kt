/*
 * Shows plain strings as fixed-size, centered white text on the primary color in a focusable
 * TextView built in code; binding only sets the text.
 */
package com.renvetix.tvgallery.presenter

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.renvetix.tvgallery.R

class GridItemPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {

        val view = TextView(parent!!.context)

        val res = parent.resources
        // The size comes from dimension resources, so every tile has the same width and height
        // regardless of text length.
        val width = res.getDimensionPixelSize(R.dimen.grid_item_width)
        val height = res.getDimensionPixelSize(R.dimen.grid_item_height)

        view.layoutParams = ViewGroup.LayoutParams(width, height)
        view.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(ContextCompat.getColor(parent.context, R.color.primary))
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        return Presenter.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {

        (viewHolder!!.view as TextView).apply {
            // The item must be a String or null; a null item leaves the view with no text.
            text = item as String?
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder?) {
        // NOOP
    }

}
