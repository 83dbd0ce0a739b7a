/*
 * Album is a Parcelable value for a media-store image bucket. The constructor turns a cover image
 * id into a content URI under the external images collection, and parceling reverses that by
 * writing the URI's last segment back as a long. Equality and hashing both use id and coverUri.
 */
package com.renvetix.tvgallery.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore

class Album : Parcelable {

    val id: Long
    val name: String
    val coverUri: Uri
    val imageCount: Long

    constructor(id: Long, name: String, coverId: Long, imageCount: Long) {
        this.id = id
        this.name = name
        this.coverUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                coverId.toString())
        this.imageCount = imageCount
    }

    constructor(parcel: Parcel) : this(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readLong(),
            parcel.readLong())


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        // The last segment is the cover id the constructor appended, so the parcel holds the same
        // four values, in the order the Parcel constructor reads them.
        parcel.writeLong(coverUri.lastPathSegment!!.toLong())
        parcel.writeLong(imageCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun hashCode(): Int {
        return id.toInt() + coverUri.hashCode()
    }

    override fun equals(other: Any?): Boolean = other is Album && other.id == id && other.coverUri == coverUri

    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(parcel: Parcel): Album {
            return Album(parcel)
        }

        override fun newArray(size: Int): Array<Album?> {
            return arrayOfNulls(size)
        }
    }


}
