/*
 * Photo holds an image's media-store id, its display name and its position in the cursor it was
 * read from, and derives the content URI from the id.
 */
package com.renvetix.tvgallery.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore

class Photo : Parcelable {

    val id: Long
    val name: String
    val uri: Uri
    val cursorPosition: Int

    constructor(id: Long, name: String, cursorPosition: Int) {
        this.id = id
        this.name = name
        this.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                id.toString())
        this.cursorPosition = cursorPosition
    }

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readInt())

    /**
     * Only id, name and position are written, in the order the Parcel constructor reads them; the
     * URI is rebuilt from the id when the Photo is read back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeInt(cursorPosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(parcel: Parcel): Photo {
            return Photo(parcel)
        }

        override fun newArray(size: Int): Array<Photo?> {
            return arrayOfNulls(size)
        }
    }


}
