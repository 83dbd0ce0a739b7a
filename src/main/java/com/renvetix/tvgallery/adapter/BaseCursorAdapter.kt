/*
 * Exposes the rows of a database Cursor as RecyclerView items, optionally in reverse order.
 * Subclasses bind a holder from a cursor already moved to the right row, and convert that row to
 * an object. Every position lookup goes through one helper that checks validity and then moves the
 * single shared cursor, so callers must finish reading a row before the next lookup moves it.
 * swapCursor replaces the data and redraws everything.
 */
package com.renvetix.tvgallery.adapter

import android.database.Cursor
import androidx.recyclerview.widget.RecyclerView

abstract class BaseCursorAdapter<V : RecyclerView.ViewHolder>
@JvmOverloads constructor(
    cursor: Cursor? = null
) : RecyclerObjectAdapter<V>() {

    private var cursor: Cursor? = null
    private var reverseOrder: Boolean = false
    private var dataValid: Boolean = false
    private var rowIdColumn: Int = -1

    /**
     * Runs after the field initializers above, so swapCursor sees their defaults; a null argument
     * equals the null field and returns early.
     */
    init {
        setHasStableIds(true)
        swapCursor(cursor)
    }

    abstract fun onBindViewHolder(holder: V, cursor: Cursor)

    override fun onBindViewHolder(holder: V, position: Int) {
        onBindViewHolder(holder, getCursorAtPosition(position))
    }

    override fun getItemCount(): Int {
        return if (dataValid) cursor!!.count else 0
    }

    override fun getItemId(position: Int): Long {
        return getCursorAtPosition(position).getLong(rowIdColumn)
    }

    private fun getCursorAtPosition(position: Int): Cursor {

        if (!dataValid) {
            throw IllegalStateException("Adapter is in invalid state")
        }

        // When reversed, position p reads row count-1-p: with 5 rows, position 0 reads row 4.
        val pos = if (reverseOrder) {
            itemCount - 1 - position
        } else {
            position
        }

        check(cursor!!.moveToPosition(pos)) {
            "Could not move cursor to position $position"
        }

        return cursor!!
    }

    fun setReverseOrder(reverse: Boolean) {

        if (reverse == reverseOrder) {
            return
        }

        reverseOrder = reverse

        notifyDataSetChanged()
    }

    fun swapCursor(newCursor: Cursor?) {

        if (newCursor == cursor) {
            return
        }

        if (newCursor != null) {
            cursor = newCursor
            dataValid = true
            rowIdColumn = newCursor.getColumnIndex("_id")
        } else {
            cursor = null
            rowIdColumn = -1
            dataValid = false
        }

        notifyDataSetChanged()
    }

    override fun getObject(position: Int): Any? {
        return if (dataValid) {
            getObject(getCursorAtPosition(position))
        } else {
            null
        }
    }

    protected abstract fun getObject(cursor: Cursor): Any?
}
