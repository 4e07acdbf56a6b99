/*
 * Stores a tour time in SharedPreferences as epoch milliseconds under one key and reads it back as
 * a UTC Joda DateTime.
 */
package pl.renbelio.koscian.BaseView

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object SharedPreferencesUtil {
    private val TAG = javaClass.simpleName

    private const val TOUR_TIME = "TOUR_TIME"

    fun SharedPreferences.readTourTime(): DateTime {

        // A missing key reads as 0, which gives the Unix epoch.
        val readed = getLong(TOUR_TIME, 0L)
        val time = DateTime(readed, DateTimeZone.UTC)
        Log.e(TAG, "Readed time:  $time")
        return time
    }

    fun SharedPreferences.writeTourTime(time: Long) {

        // apply writes to disk asynchronously, while the in-memory value updates at once.
        edit().putLong(TOUR_TIME, time).apply()
        Log.e(TAG, "Saved time:  $time")
    }

    fun defaultPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
