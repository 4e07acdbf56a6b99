package pl.renbelio.koscian.ARView

import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import pl.renbelio.koscian.R
import pl.renbelio.koscian.currentLat
import pl.renbelio.koscian.currentLon
import pl.renbelio.koscian.listOfTracks
import pl.renbelio.koscian.measureDistance

/**
 * Places a marker over the camera preview for every augmented-reality track within [RANGE] metres:
 * across the screen by its bearing from the current location against the device's heading, and
 * draws the same tracks as dots on a small radar.
 */
class DataView(private val context: Context) {

    var isInited = false
        private set

    private lateinit var camera: Camera
    private lateinit var upperLayout: RelativeLayout
    private var density = 1f
    /** Marker views by the track's index in listOfTracks. */
    private val markers = HashMap<Int, TextView>()

    @Suppress("DEPRECATION")
    fun init(width: Int, height: Int, deviceCamera: android.hardware.Camera, displayMetrics: DisplayMetrics, upperLayout: RelativeLayout) {
        camera = Camera(width, height)
        val angle = deviceCamera.parameters.horizontalViewAngle
        camera.setViewAngle(if (angle > 0) Math.toRadians(angle.toDouble()).toFloat() else Camera.DEFAULT_VIEW_ANGLE)
        this.upperLayout = upperLayout
        density = displayMetrics.density
        isInited = true
    }

    /**
     * [azimuth] is ARView's: with the phone upright in portrait it reads 270 when the camera faces
     * north and 0 when it faces east, so the camera's heading is a quarter turn on from it.
     */
    fun draw(paintScreen: PaintUtils, azimuth: Float, pitch: Float, roll: Float) {
        val heading = azimuth + 90f
        val radius = RADAR_RADIUS * density
        paintScreen.paintCircle(radius, radius, radius, Color.argb(128, 0, 0, 0))
        for ((index, track) in listOfTracks.withIndex()) {
            val marker = markers.getOrPut(index) { createMarker(index, "${track.id}. ${track.name}") }
            val distance = measureDistance(currentLat, currentLon, track.latitude, track.longtitude)
            if (!track.augmentedreality || distance > RANGE) {
                marker.visibility = View.GONE
                continue
            }
            // Angle of the track from the viewing direction, in -180..180, clockwise positive.
            val angle = ((bearing(currentLat, currentLon, track.latitude, track.longtitude) - heading) % 360 + 540) % 360 - 180
            val radians = Math.toRadians(angle)
            val r = (distance / RANGE * radius).toFloat()
            paintScreen.paintCircle(radius + r * Math.sin(radians).toFloat(), radius - r * Math.cos(radians).toFloat(), 3 * density, Color.YELLOW)

            // A track behind the viewer, or outside the camera's view, gets no marker.
            if (Math.abs(radians) >= camera.viewAngle / 2) {
                marker.visibility = View.GONE
                continue
            }
            val x = paintScreen.width / 2f + camera.dist * Math.tan(radians).toFloat()
            marker.visibility = View.VISIBLE
            marker.x = x - marker.width / 2f
            marker.y = paintScreen.height / 2f - marker.height / 2f
        }
    }

    private fun createMarker(index: Int, title: String): TextView {
        val marker = TextView(context)
        marker.text = title
        marker.setTextColor(Color.BLACK)
        marker.setBackgroundResource(R.drawable.circle_bg_selected)
        marker.visibility = View.GONE
        marker.setOnClickListener { (context as ARView).putPosition(index) }
        upperLayout.addView(marker, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT))
        return marker
    }

    /** Initial bearing from the first point to the second, in degrees clockwise from north. */
    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = Math.sin(dLon) * Math.cos(phi2)
        val x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon)
        return Math.toDegrees(Math.atan2(y, x))
    }

    companion object {
        /** In metres, the distance past which ARView tells the user no track is near. */
        const val RANGE = 200.0
        private const val RADAR_RADIUS = 40f
    }
}
