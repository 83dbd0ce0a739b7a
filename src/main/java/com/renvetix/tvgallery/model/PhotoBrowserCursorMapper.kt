package com.renvetix.tvgallery.model

import android.database.Cursor

class PhotoBrowserCursorMapper : PhotoCursorMapper() {

    /**
     * Returns the action at the current position, or the photo when the cursor is past the actions.
     */
    override fun bind(cursor: Cursor?): Any? {
        // The cursor has to be an ActionCursorWrapper; any other cursor throws ClassCastException.
        var item = (cursor as ActionCursorWrapper<*>).action
        if (item == null) {
            item = super.bind(cursor)
        }
        return item
    }
}
