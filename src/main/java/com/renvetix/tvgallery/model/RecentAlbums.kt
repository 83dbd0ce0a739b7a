/*
 * Keeps up to seven recently opened albums as JSON under the recents key, in the same
 * album_preferences file that AlbumPreferences uses. The list is stored oldest first and returned
 * newest first.
 */
package com.renvetix.tvgallery.model

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.renvetix.tvgallery.util.SingletonHolder

class RecentAlbums(context: Context){

    companion object : SingletonHolder<RecentAlbums, Context>(::RecentAlbums)

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("album_preferences", Context.MODE_PRIVATE)
    /**
     * Album holds a Uri, so Gson is given UriTypeHierarchyAdapter for that field.
     */
    private val gson: Gson = GsonBuilder().registerTypeHierarchyAdapter(Uri::class.java,
            UriTypeHierarchyAdapter()).create()
    private var list: MutableList<Album>
    private val maxSize = 7

    init {
        val json = preferences.getString("recents",null)
        list = if (json == null) {
            mutableListOf()
        } else {
            gson.fromJson(
                    json,
                    object: TypeToken<ArrayList<Album>>(){}.type)
        }
    }

    /**
     * An album that is already present is moved to the end rather than added twice. For example,
     * with seven albums stored, adding a new one first drops index 0, the oldest.
     */
    fun add(album: Album) {
        list.remove(album)
        if (list.size >= maxSize) {
            list.removeAt(0)
        }
        list.add(album)
        val json = gson.toJson(list)
        preferences.edit().putString("recents",json).apply()
    }

    fun getRecents(): List<Album> = list.reversed()

    fun hasRecents(): Boolean = list.size > 0

}
