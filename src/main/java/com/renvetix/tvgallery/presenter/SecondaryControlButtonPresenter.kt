/*
 * Leanback presenter that renders each Action as an icon button whose text label appears only
 * while the button holds focus. Binding casts the item to Action and the holder to
 * ActionViewHolder, sets the icon and installs a focus listener that writes or clears the label.
 * Unbinding undoes each of these so the holder can be reused. Clicks and the content description
 * go to the inner button view, not the root.
 */
package com.renvetix.tvgallery.presenter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter

import com.renvetix.tvgallery.R

class SecondaryControlButtonPresenter : Presenter() {

  override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
    val view =
        LayoutInflater.from(parent.context).inflate(R.layout.labeled_control_button, parent, false)
    return ActionViewHolder(view)
  }

  override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
    val action = item as Action
    val vh = viewHolder as ActionViewHolder
    vh.icon.setImageDrawable(action.icon)

    // A view that is already focused at bind time gets no focus change event, so its label is
    // written here.
    if (vh.focusableView.isFocused) {
      vh.label.text = action.label1
    }

    // The label is only shown while the button has focus
    vh.focusableView.onFocusChangeListener = object : View.OnFocusChangeListener {
      override fun onFocusChange(v: View, hasFocus: Boolean) {
        vh.label.text = if (hasFocus) action.label1 else null
      }
    }
    // The spoken description prefers label2; when label2 is null or empty, label1 is used instead.
    var label: CharSequence? = if (TextUtils.isEmpty(action.label2)) action.label1 else action.label2
    // Only a changed description is announced, so rebinding the same action stays silent.
    if (!TextUtils.equals(vh.focusableView.contentDescription, label)) {
      vh.focusableView.contentDescription = label
      vh.focusableView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
    }
  }


  override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    val vh = viewHolder as ActionViewHolder
    vh.icon.setImageDrawable(null)
    vh.label.text = null
    vh.focusableView.contentDescription = null
    vh.focusableView.onFocusChangeListener = null
  }

  override fun setOnClickListener(viewHolder: ViewHolder, listener: View.OnClickListener) {
    val vh = viewHolder as ActionViewHolder
    vh.focusableView.setOnClickListener(listener)
  }

  internal class ActionViewHolder(view: View) : ViewHolder(view) {
    var icon: ImageView = view.findViewById(R.id.icon)
    var label: TextView = view.findViewById(R.id.label)
    var focusableView: View = view.findViewById(R.id.button)
  }
}
