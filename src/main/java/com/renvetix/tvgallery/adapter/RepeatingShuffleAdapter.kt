/*
 * Extends the shuffle wrapper so that, with repeat on, the list appears endless and positions wrap
 * around the real items.
 */
package com.renvetix.tvgallery.adapter

import androidx.recyclerview.widget.RecyclerView

class RepeatingShuffleAdapter<V : RecyclerView.ViewHolder>(
    adapter: RecyclerObjectAdapter<V>
) : ShuffleAdapter<V>(adapter) {

    var repeatEnabled: Boolean = false
        set(value) {
            if (field == value) {
                return
            }

            field = value

            notifyDataSetChanged()
        }

    override fun translatePosition(position: Int): Int {
        return super.translatePosition(
            if (repeatEnabled &&
                (super.getItemCount() > 0)) {
                // Wraps before the shuffle lookup: with 3 items, position 7 becomes 1, which then
                // maps through the table.
                position % super.getItemCount()
            } else {
                position
            })
    }

    override fun getItemCount(): Int {
        val count = super.getItemCount()

        // When repeating, report an effectively endless list
        return if (repeatEnabled && (count > 0)) Integer.MAX_VALUE else count
    }
}
