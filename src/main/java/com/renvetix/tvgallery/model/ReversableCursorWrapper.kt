/*
 * Wraps a cursor so that, when reverse is set, moveToPosition maps position p to count - p - 1.
 */
package com.renvetix.tvgallery.model

import android.database.Cursor
import android.database.CursorWrapper

class ReversableCursorWrapper(cursor: Cursor?) : CursorWrapper(cursor) {

    var reverse = false

    override fun moveToPosition(position: Int) =
        super.moveToPosition(if (reverse) count - position - 1 else position)
}
