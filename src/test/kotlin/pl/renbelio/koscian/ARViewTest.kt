/*
 * Runs the AR view under Robolectric with fake sensor readings, a location fix and a drawn frame.
 * It checks where the near track's marker lands, that tapping the marker opens the track, and when
 * the too-far dialog shows. startAr must come first, then face and then drawFrame, because markers
 * move only when a frame is drawn.
 */
package pl.renbelio.koscian

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

import pl.renbelio.koscian.ARView.ARView
import pl.renbelio.koscian.ARView.CameraView

@RunWith(RobolectricTestRunner::class)
class ARViewTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** The tour, a location fix at [latitude], [longitude], then the AR view as the map's AR button starts it. */
    private fun startAr(latitude: Double, longitude: Double = 16.6407, arTracks: Boolean = true): ARView {
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        val (tour, _) = startTour()
        // With every AR flag cleared, DataView hides every marker, and the test expects no
        // distance dialog.
        if (!arTracks) listOfTracks.forEach { it.augmentedreality = false }
        tour.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude })
        return Robolectric.buildActivity(ARView::class.java, Intent(tour, ARView::class.java)).setup().get()
    }

    private fun sense(type: Int, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build())

    /**
     * The phone held upright in portrait, its camera facing [heading] degrees clockwise from
     * magnetic north: north is then (-sin, 0, -cos) in the phone's axes, and the field dips down.
     * The readings repeat until ARView's low-pass filter has settled on them.
     */
    private fun face(heading: Double) {
        val radians = Math.toRadians(heading)
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0f)
        // At heading 90 this sends (-20, -40, about 0), so north lies along the phone's -x axis
        // and the camera's back faces east. The forty repeats bring the filtered value close to
        // the reading.
        repeat(40) { sense(Sensor.TYPE_MAGNETIC_FIELD, (-20 * Math.sin(radians)).toFloat(), -40f, (-20 * Math.cos(radians)).toFloat()) }
    }

    /** The host's part: the preview surface is created by a camera seeing 60° across, then a frame is drawn. */
    private fun drawFrame(ar: ARView) {
        val content = ar.findViewById<ViewGroup>(android.R.id.content)
        val camera = content.getChildAt(0) as CameraView
        camera.surfaceCreated(camera.holder)
        // ar.camera is already open after surfaceCreated, so its parameters can take the 60°
        // before the size is reported.
        ar.camera!!.parameters.set("horizontal-view-angle", "60")
        camera.surfaceChanged(camera.holder, 0, 1080, 1920)
        // Drawing the second child, the overlay, onto a 1080×1920 bitmap is what places the
        // markers for this frame.
        content.getChildAt(1).draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    }

    private fun markers(ar: ARView) = (0 until ar.upperLayerLayout.childCount).map { ar.upperLayerLayout.getChildAt(it) as TextView }

    private fun centre(marker: View) = marker.x + marker.width / 2f

    @Test
    fun nearTrackDueNorthIsCentredWhenTheCameraFacesNorthAndOpensIt() {
        val ar = startAr(52.0866)
        face(0.0)
        drawFrame(ar)
        assertNotNull(ar.camera)
        val marker = markers(ar).single { it.text == "0. Rynek" }
        assertEquals(View.VISIBLE, marker.visibility)
        // A track due north with the camera facing north gives an angle of 0, and tan 0 is 0, so
        // the marker's centre is half of 1080. The 3 px allow for rounding.
        assertEquals(540f, centre(marker), 3f)
        assertTrue(markers(ar).filter { it !== marker }.all { it.visibility == View.GONE })

        face(10.0)
        drawFrame(ar)
        // At heading 10 the track is at -10°, so its x is 540 plus the camera distance times
        // tan(-10°), which lands more than 100 px left of centre.
        assertTrue(centre(marker) < 540f - 100f)
        face(180.0)
        drawFrame(ar)
        // Facing south, the track is 180° off, beyond half the view angle, so its marker is
        // hidden.
        assertEquals(View.GONE, marker.visibility)

        // performClick runs the listener even on a hidden view, so the tap still reaches
        // putPosition(0).
        marker.performClick()
        val open = shadowOf(ar).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(0, open.getIntExtra("position", -1))
    }

    @Test
    fun nearTrackDueEastIsCentredWhenTheCameraFacesEast() {
        // About 100 m due west of Rynek.
        val ar = startAr(52.0870, 16.6392)
        face(90.0)
        drawFrame(ar)
        val marker = markers(ar).single { it.text == "0. Rynek" }
        assertEquals(View.VISIBLE, marker.visibility)
        assertEquals(540f, centre(marker), 3f)
    }

    @Test
    fun nearestArTrackOver200MetresAwayShowsTheDialogAndOkLeaves() {
        // 52.1 is about 1.5 km north of 52.0866, far past the 200 m RANGE.
        val ar = startAr(52.1)
        val dialog = shownDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.ar_200), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertTrue(ar.isFinishing)
    }

    @Test
    fun withNoArTrackTheViewOpensWithoutTheDistanceDialog() {
        val ar = startAr(52.2, arTracks = false)
        assertTrue(shownDialog() == null)
        assertFalse(ar.isFinishing)
    }
}
