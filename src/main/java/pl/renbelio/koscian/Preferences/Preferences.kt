/*
 * Wraps the context's default SharedPreferences with typed reads and writes, and each read falls
 * back to zero, false or an empty string when no default is passed. Generic string writes go
 * through toString, so strings are stored trimmed and other values as their string form. Track and
 * Language lists are stored as Gson JSON under one key and read back as lists, and an absent key
 * gives an empty list. Single-value writes use apply, while list writes use commit and so block
 * until the write is done.
 */
package pl.renbelio.koscian.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pl.renbelio.koscian.Models.Language
import pl.renbelio.koscian.Models.Track

class Preferences(context: Context) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val TOUR_TIME: String = "TOUR_TIME";

    private val TAG = javaClass.simpleName


    fun getString(name: String): String {
        // The !! relies on the non-null default, and the result is trimmed whatever path wrote it.
        return preferences.getString(name, "")!!.trim()
    }

    /**
     * The default goes through toString, e.g. def 5 reads back as "5" when the key is absent.
     */
    fun <T> getString(name: String, def: T): String {
        return preferences.getString(name, toString(def))!!.trim()
    }

    fun getBoolean(name: String): Boolean {
        return preferences.getBoolean(name, false)
    }

    fun getBoolean(name: String, def: Boolean): Boolean {
        return preferences.getBoolean(name, def)
    }

    fun getInt(name: String): Int {
        return preferences.getInt(name, 0)
    }

    fun getInt(name: String, def: Int): Int {
        return preferences.getInt(name, def)
    }

    fun getLong(name: String): Long {
        return preferences.getLong(name, 0)
    }

    fun getLong(name: String, def: Long): Long {
        return preferences.getLong(name, def)
    }

    fun <T> putString(name: String, value: T) {
        preferences.edit().putString(name, toString(value)).apply()
    }

    fun putBoolean(name: String, value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }

    fun putInt(name: String, value: Int) {
        preferences.edit().putInt(name, value).apply()
    }

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }


    fun putMap(name: String, tracks: List<Track>) {
        val editor = preferences.edit()
        val gson = Gson()
        val jsonTracks = gson.toJson(tracks)
        editor.putString(name, jsonTracks)
        editor.commit()
    }

    fun getMap(name: String): List<Track> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        var mTracks: List<Track>
        // A missing key yields the "" default, so an empty list is returned without calling Gson.
        if (json.isEmpty()) {
            mTracks = ArrayList<Track>()
        } else {
            // The anonymous TypeToken subclass keeps the generic List<Track> type, so Gson builds
            // Track objects instead of plain maps.
            val type = object : TypeToken<List<Track>>() {

            }.type
            mTracks = gson.fromJson(json, type)
        }
        return mTracks
    }

    fun putRoute(name: String, routes: List<Language>) {
        val editor = preferences.edit()
        val gson = Gson()
        val jsonRoutes = gson.toJson(routes)
        editor.putString(name, jsonRoutes)
        editor.commit()
    }

    fun getRoute(name: String): ArrayList<Language> {
        val gson = Gson()
        val json = preferences.getString(name, "")!!
        var mRoutes: ArrayList<Language>
        if (json.isEmpty()) {
            mRoutes = ArrayList()
        } else {
            val type = object : TypeToken<List<Language>>() {

            }.type
            mRoutes = gson.fromJson<java.util.ArrayList<Language>>(json, type)
        }
        return mRoutes
    }

    fun has(name: String): Boolean {
        return preferences.contains(name)
    }

    fun remove(name: String) {
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    fun clear() {
        preferences.edit().clear().apply()
    }


    fun getAllSorted(): List<Pair<String, *>> {
        // Keys are ordered by length and then alphabetically, e.g. "b" before "aa". Values keep
        // their stored types.
        return preferences.all.toSortedMap(compareBy({ it.length }, { it })).toList()
    }

    // Strings are stored trimmed; anything else via its string form
    private fun <T> toString(value: T): String {
        return if (String::class.java.isInstance(value)) {
            (value as String).trim()
        } else {
            value.toString()
        }
    }

}
