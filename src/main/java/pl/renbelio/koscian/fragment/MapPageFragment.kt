/*
 * Shows a satellite Google map with one numbered marker per track and keeps its camera on the
 * device location until the user touches the map. onCreateView builds the view and forwards the
 * saved state to the MapView, then does the rest of the setup in the getMapAsync callback:
 * permission, markers, info-window handling and a five-second camera timer. The flag
 * updateViewFromLocation is shared by three parts: TouchableWrapper clears it on any touch, the
 * my-location button sets it again, and the timer reads it. The fragment's lifecycle calls are
 * forwarded to the MapView, and the AR button starts ARView.
 */
package pl.renbelio.koscian.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import pl.renbelio.koscian.ARView.ARView
import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.R
import pl.renbelio.koscian.currentLat
import pl.renbelio.koscian.currentLon
import pl.renbelio.koscian.isCenter
import pl.renbelio.koscian.listOfTracks

@SuppressLint("LogNotTimber")
class MapPageFragment() : BaseFragment() {
    /**
     * onCreateView below inflates this same layout itself rather than going through getLayout.
     */
    override fun getLayout() = R.layout.fragment_map

    private lateinit var googleMapView: MapView
    /**
     * Stays null until the getMapAsync callback runs, so the code that uses it with !! only runs
     * from inside that callback.
     */
    internal var mMap: GoogleMap? = null
    internal var locationManager: LocationManager? = null
    private lateinit var buttonAr: Button
    /**
     * True from a touch's ACTION_DOWN until its ACTION_UP, as set by TouchableWrapper.
     */
    private var mMapIsTouched: Boolean = false
    private var googleApiClient: GoogleApiClient? = null
    /**
     * While true, each timer tick moves the camera; a touch sets it false and the my-location
     * button sets it true again.
     */
    internal var updateViewFromLocation: Boolean = true

    override fun onShown(position: Int) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        googleMapView = view.findViewById(R.id.mapView)
        // MapView needs its onCreate call with the saved state before it is used; the later
        // lifecycle overrides forward the remaining calls.
        googleMapView.onCreate(savedInstanceState)

        buttonAr = view.findViewById(R.id.button_ar)
        buttonAr.setOnClickListener { openARActivity() }
        // The contrast preference picks the button drawable, and showPointInMap uses the same
        // preference for the marker image and text colour.
        if (preferences.getBoolean("contrast_version_app"))
            buttonAr.setBackgroundResource(R.drawable.ar_btn_contrast)
        else
            buttonAr.setBackgroundResource(R.drawable.ar_btn)
        // Any failure here is only printed, so view setup carries on.
        try {
            MapsInitializer.initialize(activity!!.applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //location services client
        googleApiClient = GoogleApiClient.Builder(activity!!.applicationContext)
                .addApi(LocationServices.API)
                .build()
        // Connects the client created above; onDestroyView disconnects it, so the two calls come
        // in pairs within one view's lifetime.
        googleApiClient!!.connect()

        // Runs once the map is ready, possibly after this method has returned, so every use of
        // mMap sits inside this lambda.
        googleMapView.getMapAsync { googleMap ->
            mMap = googleMap

            //Location service
            locationManager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            //requestPermissions permission
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, so the check just below passes only if the
                // permission was already held; the my-location layer is not turned on from here
                // after a later grant.
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSION_ACCESS_FINE_LOCATION)

            }
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap!!.isMyLocationEnabled = true
            }
            // Returning false keeps the map's default button behaviour, and resetting the flag
            // turns automatic re-centring back on.
            mMap!!.setOnMyLocationButtonClickListener {
                Log.d("GMF", "Clicked Location Button")
                updateViewFromLocation = true
                false
            }
            // Called here because showPointInMap adds markers through mMap.
            showPointInMap()

            // Titles have the form "id. name" from showPointInMap; for example "7. Castle" splits
            // on the literal dot into "7" and " Castle", giving trackId 7. A title whose first
            // piece is not an integer throws in toInt.
            mMap!!.setOnInfoWindowClickListener { marker ->
                val id_str = marker.title.split("\\.".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
                val trackId = id_str[0].toInt()
                // Every track whose id matches opens details, so duplicate ids cause more than one
                // call.
                for (descriptionTrack in listOfTracks) {
                    if (descriptionTrack.id == trackId) {
                        mainActivity?.onOpenDetails(descriptionTrack.id)
                    }
                }

            }
            mMap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
            mMap!!.uiSettings.isMapToolbarEnabled = false
            mMap!!.uiSettings.isZoomControlsEnabled = true
            // The adapter is built here, so its layout is inflated once, when the map becomes
            // ready.
            mMap!!.setInfoWindowAdapter(GoogleMapInfoWindowAdapter())

            // Fixed fallback target used whenever no current location is available or a tick
            // fails.
            var cuurent = LatLng(52.087034, 16.640770)

            // Bearing 360 equals 0, so the map is shown north-up at zoom 15.
            var cameraPosition = CameraPosition.Builder()
                    .target(cuurent)
                    .zoom(15f).bearing(360f)
                    .build()

            mMap!!.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraPosition))
            // Re-centres the camera every 5 seconds, starting at once, on the main thread, until the
            // map is touched and again after the my-location button; the subscription is held in
            // disposable so it can be cleared with the fragment.
            disposable.add(Observable.interval(0, 5000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer<Long> {
                        // Ticks keep firing while following is off; they are just skipped.
                        if (!updateViewFromLocation) return@Consumer
                        try {
                            if (isCenter) {
                                // A latitude of exactly 0.0 is treated as having no location fix
                                // yet.
                                if (currentLat == 0.0) {
                                    cuurent = LatLng(52.087034, 16.640770)
                                    cameraPosition = CameraPosition.Builder()
                                            .target(cuurent)
                                            .zoom(15f).bearing(360f)
                                            .build()

                                    mMap!!.animateCamera(CameraUpdateFactory
                                            .newCameraPosition(cameraPosition))
                                } else {
                                    cuurent = LatLng(currentLat, currentLon)
                                    cameraPosition = CameraPosition.Builder()
                                            .target(cuurent)
                                            .zoom(15f).bearing(360f)
                                            .build()

                                    mMap!!.animateCamera(CameraUpdateFactory
                                            .newCameraPosition(cameraPosition))
                                }
                            } else {
                                // When centring is off the camera goes back to the fallback point
                                // but keeps the user's current zoom.
                                cuurent = LatLng(52.087034, 16.640770)
                                cameraPosition = CameraPosition.Builder().target(cuurent).zoom(mMap!!.cameraPosition.zoom).bearing(360f).build()
                                mMap!!.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(cameraPosition))
                            }
                        } catch (e: java.lang.Error) {
                            cuurent = LatLng(52.087034, 16.640770)
                            cameraPosition = CameraPosition.Builder()
                                    .target(cuurent)
                                    .zoom(15f).bearing(360f)
                                    .build()

                            mMap!!.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(cameraPosition))
                        } catch (e: Exception) {
                            cuurent = LatLng(52.087034, 16.640770)
                            cameraPosition = CameraPosition.Builder()
                                    .target(cuurent)
                                    .zoom(15f).bearing(360f)
                                    .build()

                            mMap!!.animateCamera(CameraUpdateFactory
                                    .newCameraPosition(cameraPosition))
                        }
                    }, Consumer<Throwable> {

                    }))
        }

        // Wrapping the inflated view lets TouchableWrapper see every touch before the map does.
        val mContentView = TouchableWrapper(context!!)
        mContentView.addView(view)

        return mContentView
    }

    /**
     * Adds a numbered marker for every track to the map
     */
    fun showPointInMap() {
        // Both catches discard any failure, so markers added before a failing track stay and the
        // rest are skipped; a null tracks gives no markers.
        try {
            for (i in 0 until tracks!!.size) {
                val currentPoint = LatLng(tracks!![i].latitude, tracks!![i].longtitude)
                val description = tracks!![i].id.toString() + ". " + tracks!![i].name

                // Each icon is 80x100 px; the 100x100 marker drawn at x -10 spans -10..90, so 10
                // px are cut off on both the left and right sides.
                val bm = Bitmap.createBitmap(80, 100, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bm)

                val paint = Paint()
                paint.textSize = 45f
                if (preferences.getBoolean("contrast_version_app"))
                    paint.color = Color.BLACK
                else
                    paint.color = Color.WHITE

                val o = BitmapFactory.Options()
                // Decoding as mutable is needed before the bitmap can be scaled and drawn on.
                o.inMutable = true

                var bitmap = BitmapFactory.decodeResource(resources, R.drawable.mapmarker, o)
                if (preferences.getBoolean("contrast_version_app"))
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.mapmarker_contrast, o)
                val markerImage = Bitmap.createScaledBitmap(bitmap, 100, 100, true)
                canvas.drawBitmap(markerImage, -10f, 0f, paint)
                // Ids under 10 get a leading space so that one digit sits near the middle, for
                // example " 7" against "12"; the text baseline is at (15, 65).
                canvas.drawText((if (tracks!![i].id < 10) " " else "") + tracks!![i].id, 15f, 65f, paint)
                // Anchor (0.5, 1) puts the icon's bottom centre on the track's coordinates.
                mMap!!.addMarker(MarkerOptions().position(currentPoint).title(description).icon(BitmapDescriptorFactory.fromBitmap(bm)).anchor(.5f, 1f))

            }
        } catch (e: Exception) {
        } catch (e: java.lang.Error) {
        }

    }

    //tracks touches on the map; touching it stops following the location
    private inner class TouchableWrapper(context: Context) : FrameLayout(context) {

        /**
         * Only observes touches: returning the superclass result leaves the events to reach the
         * map as usual.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    mMapIsTouched = true
                    updateViewFromLocation = false
                }
                MotionEvent.ACTION_UP -> mMapIsTouched = false
            }
            return super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * MapView must receive each of these lifecycle calls from its host; the overrides below
     * forward one each.
     */
    override fun onStart() {
        super.onStart()
        googleMapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        googleMapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        googleMapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        googleMapView.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        googleMapView.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the connect call in onCreateView; the MapView itself is destroyed later, in
        // onDestroy.
        googleApiClient?.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        googleMapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        googleMapView.onLowMemory()
    }

    private fun openARActivity() {
        // mainActivity serves as the Context for the intent that starts ARView.
        val intent = Intent(mainActivity, ARView::class.java)
        startActivity(intent)
    }

    inner class GoogleMapInfoWindowAdapter : GoogleMap.InfoWindowAdapter {

        @SuppressLint("InflateParams")
        private val markerView: View = activity!!.layoutInflater.inflate(R.layout.popup_map, null)

        /**
         * Returning null keeps the default window frame and fills it with getInfoContents.
         */
        override fun getInfoWindow(marker: Marker): View? {
            return null
        }

        /**
         * One inflated view is reused for every marker; only its title text changes, set to the
         * "id. name" marker title.
         */
        override fun getInfoContents(marker: Marker): View {
            val title = markerView.findViewById<TextView>(R.id.title)
            title.text = marker.title
            return markerView
        }
    }

    companion object {

        /**
         * Request code for the fine location permission request.
         */
        const val MY_PERMISSION_ACCESS_FINE_LOCATION = 12
    }
}
