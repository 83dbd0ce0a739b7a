/*
 * Turns each image row into a Photo using cached _ID and DISPLAY_NAME indexes; it is open so that
 * PhotoBrowserCursorMapper can return actions first.
 */
package com.renvetix.tvgallery.model

import android.database.Cursor
import android.provider.MediaStore
import androidx.leanback.database.CursorMapper

open class PhotoCursorMapper : CursorMapper() {


    private var idIndex: Int = 0
    private var nameIndex: Int = 0


    override fun bind(cursor: Cursor?): Any? {
        val id = cursor!!.getLong(idIndex)
        val name = cursor.getString(nameIndex)
        // On an ActionCursorWrapper this is the absolute position, which counts the actions placed
        // before the photos.
        val position = cursor.position
        return Photo(id, name, position)
    }


    override fun bindColumns(cursor: Cursor?) {
        idIndex = cursor!!.getColumnIndex(MediaStore.Images.Media._ID)
        nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
    }


}
