package com.renvetix.tvgallery.model

import android.database.Cursor
import android.database.CursorWrapper

/**
 * A CursorWrapper that can add actions at the start of the cursor.
 */
class ActionCursorWrapper<T>(cursor: Cursor, vararg actions: T) : CursorWrapper(cursor) {

    /**
     * Actions occupy absolute positions 0 until actions.size, and cursor rows follow them, so with
     * 2 actions row 0 of the wrapped cursor is position 2.
     */
    private val actions: MutableList<T> = mutableListOf()
    private var absolutePosition: Int = -1

    init {
        for (action in actions) {
            addAction(action)
        }
    }

    fun addAction(action: T) {
        actions.add(action)
    }

    override fun close() {
        super.close()
    }

    override fun getCount(): Int {
        return actions.size + super.getCount()
    }

    override fun getPosition(): Int {
        return absolutePosition
    }

    override fun moveToPosition(position: Int): Boolean {
        // Positions past the actions shift down by actions.size; the position is kept only if the
        // wrapped cursor accepts the shifted row.
        return if (position >= actions.size) {
            if (super.moveToPosition(position - actions.size)) {
                absolutePosition = position
                true
            } else {
                false
            }
        } else {
            // Positions below actions.size are actions, and the wrapped cursor is left where it
            // was. A negative one leaves the cursor before the first position and fails.
            absolutePosition = maxOf(position, -1)
            position >= 0
        }
    }

    override fun move(offset: Int): Boolean {
        return moveToPosition(absolutePosition + offset)
    }

    override fun moveToFirst(): Boolean {
        return moveToPosition(0)
    }

    override fun moveToNext(): Boolean {
        return move(1)
    }

    override fun moveToPrevious(): Boolean {
        return move(-1)
    }

    override fun moveToLast(): Boolean {
        return moveToPosition(count - 1)
    }

    /**
     * The action and the photo row are told apart by the absolute position alone.
     */
    val isPositionedOnAction: Boolean get() = absolutePosition < actions.size
    val action: T? get() = if (isPositionedOnAction) actions[absolutePosition] else null
}
