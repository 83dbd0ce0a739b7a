/*
 * Maps each row of an album query to an Album, reading bucket id, bucket name, cover image id and
 * an image_count column at indexes that bindColumns caches.
 */
package com.renvetix.tvgallery.model

import android.database.Cursor
import android.provider.MediaStore
import androidx.leanback.database.CursorMapper

class AlbumCursorMapper : CursorMapper() {

    private var idIndex: Int = 0
    private var nameIndex: Int = 0
    private var coverIndex: Int = 0
    private var countIndex: Int = 0

    override fun bind(cursor: Cursor?): Any? {
        val id = cursor!!.getLong(idIndex)
        val name = cursor.getString(nameIndex)
        val coverId = cursor.getLong(coverIndex)
        val imageCount = cursor.getLong(countIndex)
        return Album(id, name, coverId, imageCount)
    }

    /**
     * Leanback's CursorMapper calls this for a new cursor before bind; image_count is not a
     * MediaStore column, so the query has to supply it under that alias.
     */
    override fun bindColumns(cursor: Cursor?) {
        idIndex = cursor!!.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)
        nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        coverIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID)
        countIndex = cursor.getColumnIndex("image_count")
    }

}
