/*
 * Copies the pictures into an in-memory SQLite table and answers image queries and file opens from
 * it. Writes change nothing: insert gives null and delete and update give 0, unlike Android's
 * media store, which changes rows.
 */
package com.renvetix.tvgallery.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Stand-in for the device's media store (authority "media"): serves
 * MediaStore.Images.Media.EXTERNAL_CONTENT_URI from a folder of pictures, one subfolder per album.
 * The host installs it (the tests and the start command), never the app.
 */
class MediaStoreProvider : ContentProvider() {

    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER, " +
                "bucket_display_name TEXT, _display_name TEXT, datetaken INTEGER)"
        )
    }

    /**
     * Adds the pictures of each subfolder of [folder] as one album named after the subfolder.
     */
    fun addPictures(folder: File) {
        for (album in folder.listFiles().orEmpty().filter { it.isDirectory }.sorted()) {
            for (picture in album.listFiles().orEmpty().filter { it.isFile }.sorted()) {
                db.insert("images", null, ContentValues().apply {
                    put("_data", picture.absolutePath)
                    put("bucket_id", album.absolutePath.hashCode())
                    put("bucket_display_name", album.name)
                    put("_display_name", picture.name)
                    put("datetaken", picture.lastModified())
                })
            }
        }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        if (!uri.path.orEmpty().startsWith(IMAGES_PATH)) {
            // Thumbnails and other tables: none here
            return MatrixCursor(projection ?: arrayOf())
        }
        val id = itemId(uri)
        return if (id != null) {
            db.query(TABLE, projection, "_id = ?", arrayOf(id), null, null, sortOrder)
        } else {
            // Like the platform, the selection is wrapped in parentheses.
            db.query(TABLE, projection, selection?.let { "($it)" }, selectionArgs, null, null, sortOrder)
        }
    }

    /**
     * The mode is ignored and the file always opens read-only, unlike the platform, which honors
     * write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = itemId(uri) ?: throw FileNotFoundException(uri.toString())
        db.query(TABLE, arrayOf("_data"), "_id = ?", arrayOf(id), null, null, null).use {
            if (!it.moveToFirst()) throw FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    private fun itemId(uri: Uri): String? =
        uri.lastPathSegment?.takeIf { uri.path != IMAGES_PATH && it.all(Char::isDigit) }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ) = 0

    companion object {
        private const val TABLE = "images"
        private const val IMAGES_PATH = "/external/images/media"
    }
}
