/*
 * Holds app-wide state in top-level mutable variables, a great-circle distance helper, and
 * Preferences extensions for quiz answers. Each answer key joins a fixed prefix with the question
 * position, so a question's correct flag and its two answers are stored and cleared independently.
 */
package pl.renbelio.koscian

import android.location.Location

import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.Preferences.Preferences

var listOfTracks = mutableListOf<Track>()


var contentFolder =""

var currentLat = 0.0

var currentLon = 0.0

var currentPoint = 0

var currentLocation: Location? = null

var contrast = false

var isCenter = true

var counter = 0


// Haversine distance between two coordinates, in meters
fun measureDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // The equatorial radius is in kilometres, so the result is scaled by 1000 to give metres.
    val R = 6378.137 // Radius of earth in KM
    val dLat = lat2 * Math.PI / 180 - lat1 * Math.PI / 180
    val dLon = lon2 * Math.PI / 180 - lon1 * Math.PI / 180
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // The central angle in radians; for example, from (0,0) to (0,1) it is about 0.017453, which
    // gives roughly 111319 m.
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a))
    val d = R * c
    return d * 1000
}

fun Preferences.setCorrectAnswer(position: Int) = putBoolean("correct_$position", true)

fun Preferences.isCorrectAnswer(position: Int) = getBoolean("correct_$position")

fun Preferences.removeCorrectAnswer(position: Int) = remove("correct_$position")

fun Preferences.setAnswer1(position: Int, answer: Int) = putInt("answer1_$position", answer)

/**
 * Returns -1 when no answer is stored for that position.
 */
fun Preferences.getAnswer1(position: Int) = getInt("answer1_$position", -1)

fun Preferences.removeAnswer1(position: Int) = remove("answer1_$position")

fun Preferences.setAnswer2(position: Int, answer: Int) = putInt("answer2_$position", answer)

fun Preferences.getAnswer2(position: Int) = getInt("answer2_$position", -1)

fun Preferences.removeAnswer2(position: Int) = remove("answer2_$position")
