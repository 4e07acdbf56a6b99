/*
 * Adds extension functions that read and write a tour time in milliseconds under one key, and each
 * access is logged. A missing key reads as the epoch in UTC.
 */
package pl.renbelio.koscian.Preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object ToutTimePreferences {

    private val TOUR_TIME: String = "TOUR_TIME";

    private val TAG = this::class.java.simpleName


    fun SharedPreferences.readTourTime(): DateTime {
        val l = getLong(TOUR_TIME, 0);

        // The stored millis mark a fixed instant, and the UTC zone only affects how it prints.
        val time = DateTime(l, DateTimeZone.UTC)


        Log.e(TAG, "Readed time:  ${time}")
        return time;
    }

    fun SharedPreferences.writeTourTime(time: Long) {
        edit().putLong(TOUR_TIME, time).apply()
        Log.e(TAG, "Saved time:  ${time}")
    }

    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
}
