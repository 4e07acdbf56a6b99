/*
 * An augmented-reality screen that stacks a radar and marker overlay, a top bar and a close button
 * over a camera preview. On creation it measures the distance to the nearest track flagged for
 * augmented reality. If that track is more than 200 away, it offers a dialog that closes the
 * screen. While resumed it keeps the screen on and listens to the accelerometer and magnetometer.
 * Each new reading is smoothed and turned into azimuth, pitch and roll on the companion object,
 * and then the radar view is redrawn. onResume must run before onPause, because onPause releases
 * and unregisters what onResume set up.
 */
package pl.renbelio.koscian.ARView

import android.annotation.SuppressLint
import android.app.ActionBar
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.R
import pl.renbelio.koscian.currentLat
import pl.renbelio.koscian.currentLon
import pl.renbelio.koscian.listOfTracks
import pl.renbelio.koscian.measureDistance

class ARView : BaseActivity(), SensorEventListener {

    internal lateinit var mWakeLock: PowerManager.WakeLock
    internal lateinit var cameraView: CameraView
    internal lateinit var radarMarkerView: RadarMarkerView
    lateinit var upperLayerLayout: RelativeLayout
    internal var isInited = false

    /**
     * Held on the companion so code outside this activity can reach the orientation angles,
     * context and drawing helpers without a reference to the instance.
     */
    companion object {
        var context: Context? = null
            private set
        internal lateinit var dataView: DataView
        internal lateinit var paintScreen: PaintUtils
        var azimuth = 0f
        var pitch = 0f
        var roll = 0f
        /**
         * Smoothing weight for lowPass. With a previous value of 10 and a new reading of 14, the
         * result is 10 + 0.25 × 4 = 11.
         */
        internal val ALPHA = 0.25f // lower(0,1] = slower, higher = faster
    }

    private var sensorGrav: Sensor? = null
    private var sensorMag: Sensor? = null
    private var sensors: List<Sensor>? = null
    private var sensorMgr: SensorManager? = null

    internal var camera: Camera? = null
    internal var provider: String? = null
    internal lateinit var displayMetrics: DisplayMetrics
    var screenWidth: Int = 0
    var screenHeight: Int = 0

    var longitude: Double = 0.0
    var latitudeprevious: Double = 0.0
    internal var locationContext: String? = null

    // low-pass filtered sensor readings
    protected var gravSensorVals: FloatArray? = null
    /**
     * Both arrays are null until their first sensor reading arrives, and orientation is only
     * computed once both are set.
     */
    protected var magSensorVals: FloatArray? = null

    @SuppressLint("InvalidWakeLockTag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // keep the screen on while the AR view is shown
        mWakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "")

        // remove notification bar
        this.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The screen size is read before the views are built, because RadarMarkerView receives
        // these metrics.
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels

        val context = this
        upperLayerLayout = RelativeLayout(context)
        val upperLayerParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        upperLayerLayout.layoutParams = upperLayerParams
        upperLayerLayout.setBackgroundColor(Color.TRANSPARENT)

        // Set before anything that reads ARView.context, such as the dialog builder below and
        // convertToPix.
        ARView.context = context
        cameraView = CameraView(context)
        radarMarkerView = RadarMarkerView(context, displayMetrics, upperLayerLayout)
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)


        val topBar = FrameLayout(context)

        val topBarBackground = RelativeLayout(context)
        val topBarParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        topBarBackground.setBackgroundColor(Color.BLACK)
        topBarBackground.layoutParams = topBarParams
        val back = Button(context)
        back.setBackgroundResource(R.drawable.ar_btn_close)
        val tv = TextView(context)
        val tvParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        tvParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        tv.layoutParams = tvParams


        topBarBackground.addView(tv)


        topBar.addView(topBarBackground)



        // Order matters: the camera fills the window first, and each later view is drawn over the
        // earlier ones, so the back button ends up on top.
        setContentView(cameraView)
        addContentView(radarMarkerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The height is 44 raw pixels, not dp, so it does not scale with screen density.
        addContentView(topBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 44, Gravity.TOP))
        addContentView(upperLayerLayout, upperLayerParams)
        addContentView(back, ActionBar.LayoutParams(150, 150))

        // Creates the shared helpers on the companion; the flag keeps this from repeating for the
        // same instance.
        if (!isInited) {
            dataView = DataView(context)
            paintScreen = PaintUtils()
            isInited = true
        }

        //---------Klikniecia---------
        upperLayerLayout.setOnClickListener { }
        back.setOnClickListener {
            onBackPressed()
            finish()
        }

        // Only tracks flagged for augmented reality are measured. If none are flagged, the list is
        // empty and no dialog is shown.
        var list = ArrayList<Double>()
        for (track in listOfTracks) {
            if(track.augmentedreality)
            list.add(measureDistance(currentLat, currentLon, track.latitude, track.longtitude))
        }
        list.sort()
        Log.e("SortedDistance: ",list.firstOrNull().toString())
        // After sorting, index 0 is the nearest flagged track. For distances [350, 220] it is 220,
        // which is over 200, so the dialog shows. For [150, 900] it is 150, so no dialog shows.
        if (list.isNotEmpty() && list[0] > 200) {

            val dialogBuilder = AlertDialog.Builder(ARView.context)

            dialogBuilder.setMessage(getString(R.string.ar_200))
                    .setCancelable(true)
                    .setPositiveButton("Ok",
                            DialogInterface.OnClickListener { dialog, id ->
                                dialog.dismiss()
                                onBackPressed()
                                finish()
                            })

            val alert = dialogBuilder.create()
            alert.show()
        }
    }
    /**
     * Converts dp to pixels with the display density; for example, 10 dp at density 2.0 gives 20
     * px. It requires ARView.context to be set by onCreate.
     */
    fun convertToPix(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), ARView.context!!.getResources().getDisplayMetrics()).toInt()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Opens MainActivity with the given position as an extra and closes this screen.
     */
    fun putPosition(position: Int) {
        val i = Intent(this, MainActivity::class.java)
        i.putExtra("position", position)
        startActivity(i)
        finish()
    }

    /**
     * Mirrors onResume. It releases the wake lock acquired there, and it nulls the manager so the
     * next onResume fetches it again.
     */
    override fun onPause() {
        super.onPause()
        mWakeLock.release()
        //Remove sensors manager and listeners
        sensorMgr!!.unregisterListener(this, sensorGrav)
        sensorMgr!!.unregisterListener(this, sensorMag)
        sensorMgr = null
    }

    override fun onResume() {
        super.onResume()

        mWakeLock.acquire()
        sensorMgr = getSystemService(SENSOR_SERVICE) as SensorManager

        // Uses the first sensor of each type. If the list is empty, the field keeps its previous
        // value.
        sensors = sensorMgr!!.getSensorList(Sensor.TYPE_ACCELEROMETER)
        if (sensors!!.size > 0)
            sensorGrav = sensors!![0]
        sensors = sensorMgr!!.getSensorList(Sensor.TYPE_MAGNETIC_FIELD)
        if (sensors!!.size > 0)
            sensorMag = sensors!![0]

        sensorMgr!!.registerListener(this, sensorGrav, SensorManager.SENSOR_DELAY_NORMAL)
        sensorMgr!!.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onSensorChanged(evt: SensorEvent) {
        // The clone is needed because lowPass returns the input array itself on the first reading.
        // Cloning keeps the stored array separate from the event's own values array.
        if (evt.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            gravSensorVals = lowPass(evt.values.clone(), gravSensorVals)
            grav[0] = evt.values[0]
            grav[1] = evt.values[1]
            grav[2] = evt.values[2]
        } else if (evt.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magSensorVals = lowPass(evt.values.clone(), magSensorVals)
            mag[0] = evt.values[0]
            mag[1] = evt.values[1]
            mag[2] = evt.values[2]
        } else {


            // Events from any other sensor type show this dialog and skip the orientation update.
            // Pressing OK closes the screen.
            val dialogBuilder = AlertDialog.Builder(ARView.context)

            dialogBuilder.setMessage(getString(R.string.ar_azimuth))
                    .setCancelable(true)
                    .setPositiveButton("Ok",
                            DialogInterface.OnClickListener { dialog, id ->
                                dialog.dismiss()
                                onBackPressed()
                                finish()
                            })

            val alert = dialogBuilder.create()
            alert.show()

            return
        }

        if (gravSensorVals != null && magSensorVals != null) {
            SensorManager.getRotationMatrix(RTmp, I, gravSensorVals, magSensorVals)

            val rotation = Compatibility.getRotation(this)

            // In both branches the device −Z axis, the direction the back camera faces, is mapped
            // onto the world Y axis, so the angles follow where the camera points. A rotation
            // value of 1 keeps device X as the world X axis, while any other value uses device Y.
            if (rotation == 1) {
                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_X,
                        SensorManager.AXIS_MINUS_Z, Rot)
            } else {
                SensorManager.remapCoordinateSystem(RTmp, SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_Z, Rot)
            }
            SensorManager.getOrientation(Rot, results)
            // The angles are converted from radians to degrees. Azimuth is shifted by 180 into the
            // range 0 to 360, so −π/2 becomes 90, and pitch is offset by 90, so a level reading of
            // 0 becomes 90.
            azimuth = (results[0] * 180 / Math.PI + 180).toFloat()
            pitch = (90 + results[1] * 180 / Math.PI).toFloat()
            roll = (results[2] * 180 / Math.PI).toFloat()

            // postInvalidate only schedules a redraw, so the radar view draws with the angles just
            // stored.
            radarMarkerView.postInvalidate()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    //Some signal optimization
    protected fun lowPass(input: FloatArray, output: FloatArray?): FloatArray {
        if (output == null) return input
        for (i in input.indices) {
            output[i] = output[i] + ALPHA * (input[i] - output[i])
        }
        return output
    }

    /**
     * These scratch matrices are reused on every sensor event instead of being allocated for each
     * reading.
     */
    private val RTmp = FloatArray(9)
    private val Rot = FloatArray(9)
    private val I = FloatArray(9)

    private val grav = FloatArray(3)
    private val mag = FloatArray(3)
    private val results = FloatArray(3)
}
