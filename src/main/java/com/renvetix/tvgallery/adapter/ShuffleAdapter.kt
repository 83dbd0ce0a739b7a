/*
 * Wraps another object adapter and shows its items in shuffled or natural order, passing each
 * display position through a permutation table before forwarding any callback. The table is
 * rebuilt when shuffling is toggled or when the wrapped adapter reports a full change, through an
 * observer registered at construction. Range events are forwarded as they arrive. Counts, view
 * types, ids and the holder lifecycle all come from the wrapped adapter.
 */
package com.renvetix.tvgallery.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class ShuffleAdapter<V : RecyclerView.ViewHolder>(
    private val adapter: RecyclerObjectAdapter<V>
) : RecyclerObjectAdapter<V>() {

    var shuffleEnabled: Boolean = false
        set(value) {
            if (field == value) {
                return
            }

            field = value

            // Rebuilds before notifying, so the rebind that follows already reads the new order.
            rebuildIndexes()

            notifyDataSetChanged()
        }

    /**
     * Starts as identity order sized to the wrapped count at construction, for example [0, 1, 2]
     * for three items.
     */
    private var positions: List<Int> = (0 until adapter.itemCount).toList()

    private fun rebuildIndexes() {
        positions = if (shuffleEnabled) {
            (0 until adapter.itemCount).shuffled()
        } else {
            (0 until adapter.itemCount).toList()
        }
    }

    protected open fun translatePosition(position: Int): Int {
        // Positions beyond the table, such as items added after it was built, pass through
        // unchanged.
        return if (position < positions.size) {
            positions[position]
        } else {
            position
        }
    }

    override fun getObject(position: Int): Any? {
        return adapter.getObject(translatePosition(position))
    }

    init {
        // Mirrors the wrapped adapter's id stability. This runs before any observer is registered
        // on this wrapper, as RecyclerView requires.
        setHasStableIds(adapter.hasStableIds())

        adapter.registerAdapterDataObserver(AdapterObserverDelegate())
    }

    private inner class AdapterObserverDelegate : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            rebuildIndexes()

            notifyDataSetChanged()
        }

        /**
         * Range events pass through with the wrapped adapter's positions and leave the table as it
         * was, so they line up with displayed rows only while shuffling is off. A removal while
         * shuffling is a full change, so the table holds no index past the new count.
         */
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            if (shuffleEnabled) {
                onChanged()
            } else {
                notifyItemRangeRemoved(positionStart, itemCount)
            }
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            // Forwarded as a move of one item between the same positions.
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            notifyItemRangeInserted(positionStart, itemCount)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            notifyItemRangeChanged(positionStart, itemCount)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            notifyItemRangeChanged(positionStart, itemCount, payload)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): V {
        return adapter.onCreateViewHolder(parent, viewType)
    }

    /**
     * The count matches the wrapped adapter, so after each rebuild the table covers every row.
     */
    override fun getItemCount(): Int {
        return adapter.itemCount
    }

    /**
     * Binding, ids and view types all use the translated position, so each display row
     * consistently refers to one wrapped row.
     */
    override fun onBindViewHolder(holder: V, position: Int) {
        adapter.onBindViewHolder(holder, translatePosition(position))
    }

    override fun onViewDetachedFromWindow(holder: V) {
        adapter.onViewDetachedFromWindow(holder)
    }

    override fun getItemId(position: Int): Long {
        return adapter.getItemId(translatePosition(position))
    }

    override fun onFailedToRecycleView(holder: V): Boolean {
        return adapter.onFailedToRecycleView(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return adapter.getItemViewType(translatePosition(position))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        adapter.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        adapter.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewRecycled(holder: V) {
        adapter.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: V) {
        adapter.onViewAttachedToWindow(holder)
    }
}
