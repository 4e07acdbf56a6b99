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

    /** The tour, a location fix at [latitude], then the AR view as the map's AR button starts it. */
    private fun startAr(latitude: Double): ARView {
        for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type))
        val (tour, _) = startTour()
        tour.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 16.6407 })
        return Robolectric.buildActivity(ARView::class.java, Intent(tour, ARView::class.java)).setup().get()
    }

    private fun sense(type: Int, vararg values: Float) =
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type)).setValues(values).build())

    /** The host's part: the preview surface is created by a camera seeing 60° across, then a frame is drawn. */
    private fun drawFrame(ar: ARView, azimuth: Float) {
        val content = ar.findViewById<ViewGroup>(android.R.id.content)
        val camera = content.getChildAt(0) as CameraView
        camera.surfaceCreated(camera.holder)
        ar.camera!!.parameters.set("horizontal-view-angle", "60")
        camera.surfaceChanged(camera.holder, 0, 1080, 1920)
        ARView.azimuth = azimuth
        content.getChildAt(1).draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    }

    private fun markers(ar: ARView) = (0 until ar.upperLayerLayout.childCount).map { ar.upperLayerLayout.getChildAt(it) as TextView }

    @Test
    fun nearTrackAheadGetsAMarkerThatOpensIt() {
        val ar = startAr(52.0866)
        drawFrame(ar, 180f)
        assertNotNull(ar.camera)
        val marker = markers(ar).single { it.text == "0. Rynek" }
        assertEquals(View.VISIBLE, marker.visibility)
        assertEquals(540f, marker.x + marker.width / 2f, 1f)
        assertTrue(markers(ar).filter { it !== marker }.all { it.visibility == View.GONE })

        drawFrame(ar, 190f)
        assertTrue(marker.x + marker.width / 2f < 540f - 100f)
        drawFrame(ar, 0f)
        assertEquals(View.GONE, marker.visibility)

        marker.performClick()
        val open = shadowOf(ar).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(0, open.getIntExtra("position", -1))
    }

    @Test
    fun sensorReadingsTurnIntoTheHeading() {
        startAr(52.0866)
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 9.81f, 0f)
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, -40f, -20f)
        val north = ARView.azimuth
        repeat(40) { sense(Sensor.TYPE_MAGNETIC_FIELD, -20f, -40f, 0f) }
        assertEquals(90f, ((ARView.azimuth - north) % 360 + 360) % 360, 1f)
    }

    @Test
    fun nearestArTrackOver200MetresAwayShowsTheDialogAndOkLeaves() {
        val ar = startAr(52.1)
        val dialog = shownDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.ar_200), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleFor(0)
        assertTrue(ar.isFinishing)
    }
}
