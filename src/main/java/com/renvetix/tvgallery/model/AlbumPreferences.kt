/*
 * Keeps a per-album sort order in a map keyed by album id. The map is loaded once from JSON when
 * the object is built and rewritten whole on each change. The companion extends SingletonHolder
 * with this constructor.
 */
package com.renvetix.tvgallery.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.renvetix.tvgallery.util.SingletonHolder

class AlbumPreferences(context: Context){

    companion object : SingletonHolder<AlbumPreferences, Context>(::AlbumPreferences)

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("album_preferences", Context.MODE_PRIVATE)
    private val gson = GsonBuilder().create()
    private var map: HashMap<Long, AlbumPref>

    init {
        val json = preferences.getString("album_preferences",null)
        map = if (json == null) {
            HashMap()
        } else {
            gson.fromJson(json,object : TypeToken<HashMap<Long,AlbumPref>>() {}.type)
        }
    }

    /**
     * Albums that were never set return 0.
     */
    fun getSortOrder(albumId: Long): Int {
        val pref  = map[albumId]
        return pref?.sortOrder ?: 0
    }

    fun setSortOrder(albumId: Long, sortOrder: Int) {
        if (!map.containsKey(albumId)) {
            map[albumId] = AlbumPref(sortOrder)
        } else {
            map[albumId]?.sortOrder = sortOrder
        }
        val json = gson.toJson(map)
        // The whole map is serialized on every call; apply() writes asynchronously, so later reads
        // in this object use the in-memory map.
        preferences.edit().putString("album_preferences",json).apply()
    }

    private class AlbumPref(var sortOrder: Int)
}
