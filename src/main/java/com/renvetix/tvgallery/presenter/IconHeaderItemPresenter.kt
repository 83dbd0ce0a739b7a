/*
 * Renders row headers with an icon and a label from an inflated layout, taking both from the
 * ListRow's header item, and keeps each header at select level zero when created and unbound.
 */
package com.renvetix.tvgallery.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.RowHeaderPresenter

import com.renvetix.tvgallery.R

class IconHeaderItemPresenter : RowHeaderPresenter() {

    override fun onCreateViewHolder(viewGroup: ViewGroup): ViewHolder {

        val rowView = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.header_row, null)

        val viewHolder = ViewHolder(rowView)
        setSelectLevel(viewHolder, 0F)

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {

        val rowItem = (item as ListRow).headerItem
        val rowView = viewHolder.view

        val iconView = rowView.findViewById<ImageView>(R.id.header_icon)
        // The header item's id is used as a drawable resource id, so rows must be built with a
        // drawable resource as the header id; any other value makes this lookup throw.
        val icon = rowView.resources.getDrawable(rowItem.id.toInt(), null)
        iconView.setImageDrawable(icon)

        val label = rowView.findViewById<TextView>(R.id.header_label)
        label.text = rowItem.name
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        setSelectLevel(viewHolder as ViewHolder, 0F)
    }

}
