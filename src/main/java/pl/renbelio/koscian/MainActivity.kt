/*
 * Runs a track-guide screen with a pager of list pages, a details fragment and a bottom player,
 * and plays audio through a bound MediaService. onCreate loads the current route's tracks from
 * preferences, wires the views, prepares the service connection and starts GPS updates; onStart
 * then binds and starts the service. Each location fix goes through mLocationCallback to
 * onLocationChanged, which opens a track's details via onOpenDetails when the user is inside that
 * track's radius. onOpenDetails and onCloseDetails show or hide the details fragment and switch
 * the title, while handlerSlide animates a settings panel up or down with isSlide recording its
 * state.
 */
package pl.renbelio.koscian

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest

import java.io.IOException


import pl.renbelio.koscian.Adapters.ViewPagerAdapter
import pl.renbelio.koscian.BaseView.BaseActivity
import pl.renbelio.koscian.BaseView.BaseFragment
import pl.renbelio.koscian.LandingView.SlideUpActivity
import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.Utils.MediaService
import pl.renbelio.koscian.fragment.BottomPlayerFragment
import pl.renbelio.koscian.fragment.DetailsTrackFragment

@SuppressLint("Registered")
class MainActivity : BaseActivity() {

	/**
	 * Null until onServiceConnected runs, so every use here checks it for null first.
	 */
	var mediaService: MediaService? = null
	/**
	 * Stays null until the first onStart; once set, later onStart calls do not bind or start the
	 * service again.
	 */
	private var playIntent: Intent? = null
	/**
	 * True from onServiceConnected until onServiceDisconnected or destroyService; destroyService
	 * unbinds only while it is true.
	 */
	private var mediaBound = false

	/**
	 * True while details are open; onBackPressed uses it to choose between closing details and
	 * showing the close dialog.
	 */
	private var openDetails: Boolean = false
	private lateinit var mainTitle: TextView
	private lateinit var mainDrawerLayout: DrawerLayout
	private lateinit var trackDetailsFragment: DetailsTrackFragment
	private lateinit var playerFragment: BottomPlayerFragment

	private lateinit var mediaConnection: ServiceConnection

	private lateinit var burger: ImageView
	private lateinit var settings: ImageView
	private lateinit var topBar: RelativeLayout
	private lateinit var slideView: RelativeLayout
	private lateinit var slideViewWrap: FrameLayout
	private lateinit var rateBtn: Button
	private lateinit var backBtn: Button
	private lateinit var closeBtn: Button
	private lateinit var selectLangBtn: Button
	private lateinit var SlideButtonWrap: LinearLayout
	private lateinit var lockSwitch: Switch
	private lateinit var slideUpTitle: TextView
	private lateinit var mainMenu: RelativeLayout
	// Location Setting nad Permission
	private val INTERVAL: Long = 2000
	private val FASTEST_INTERVAL: Long = 1000
	/**
	 * Assigned only in onLocationChanged, so reading it before the first fix throws.
	 */
	lateinit var mLastLocation: Location
	internal  lateinit var mLocationRequest: LocationRequest
	private var mFusedLocationProviderClient: FusedLocationProviderClient? = null

	/**
	 * True while the settings panel is up; handlerSlide flips it after starting the animation.
	 */
	private var isSlide: Boolean = false
	/**
	 * Looks the pager up by id on each access instead of caching it.
	 */
	private val view_pager: ViewPager get() = findViewById(R.id.view_pager)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		try {
			// Both fragments come from the layout by id; the casts fail if another fragment type
			// sits there.
			trackDetailsFragment = supportFragmentManager.findFragmentById(R.id.details) as DetailsTrackFragment
			playerFragment = supportFragmentManager.findFragmentById(R.id.player) as BottomPlayerFragment
			mLocationRequest = LocationRequest();
			mainMenu = findViewById(R.id.main_menu)

			// The route number picks the preferences key, e.g. route 3 reads "3_route", and that
			// stored collection becomes the list of tracks.
			val userRoute = preferences.getInt("userRoute")

			listOfTracks = preferences.getMap(userRoute.toString()+"_route").toMutableList()

			contentFolder = preferences.getString("contentFolder")
			// init must run before onCloseDetails, which writes to mainTitle and burger, so
			// details start hidden.
			init()

			onCloseDetails(false)
			initAdapter()
			//initializing a MediaService
			setMediaPlaybackService()

			//checking the GPS permision
			val isFineLocationGranted = checkPermissionForLocation(this)

			if (isFineLocationGranted) {
				startLocationUpdates()
			}
			val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				buildAlertMessageNoGps()
			}
			
		}catch (error: Error){

		}catch (err: Exception){

		}

	}

	override fun onPostCreate(savedInstanceState: Bundle?) {
		super.onPostCreate(savedInstanceState)
		// A "position" extra opens that track's details; getInt yields 0 when extras exist without
		// that key.
		val extras = intent.extras
		extras?.let {
			val position = it.getInt("position")
			onOpenDetails(position)
		}
	}

	private fun init() {
		mainTitle =  findViewById(R.id.main_title)
		mainTitle.text=getString(R.string.app_name)
		mainDrawerLayout =  findViewById(R.id.main_drawer_layout)
		topBar =  findViewById(R.id.topBar)
		burger = findViewById(R.id.burger)
		settings = findViewById(R.id.settings)
		slideView = findViewById(R.id.slideView)
		slideViewWrap = findViewById(R.id.slideWrap)
		rateBtn = findViewById(R.id.rateApp)
		backBtn = findViewById(R.id.backSlide)
		closeBtn = findViewById(R.id.closeApp)
		selectLangBtn = findViewById(R.id.selectLang)
		lockSwitch = findViewById(R.id.switch_slide_center_map)
		SlideButtonWrap = findViewById(R.id.SlideButtonWrap)
		slideUpTitle = findViewById(R.id.slideUpTitle)


		// The contrast flag restyles the top bar, the panel and its buttons with contrast colours.
		if(preferences.getBoolean("contrast_version_app")){
			topBar.setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
			mainTitle.setTextColor(resources.getColor(R.color.ContrastTxt))
			settings.setImageResource(R.drawable.settings_contrast)
			SlideButtonWrap.setBackgroundColor(resources.getColor(R.color.ContrastBackground600))
			rateBtn.setBackgroundResource(R.drawable.contrast_button)
			rateBtn.setTextColor(resources.getColor(R.color.ContrastBackground))
			backBtn.setBackgroundResource(R.drawable.contrast_button)
			backBtn.setTextColor(resources.getColor(R.color.ContrastBackground))
			closeBtn.setBackgroundResource(R.drawable.contrast_button)
			closeBtn.setTextColor(resources.getColor(R.color.ContrastBackground))
			selectLangBtn.setBackgroundResource(R.drawable.contrast_button)
			selectLangBtn.setTextColor(resources.getColor(R.color.ContrastBackground))
			lockSwitch.setTextColor(resources.getColor(R.color.ContrastTxt))
			slideUpTitle.setTextColor(resources.getColor(R.color.ContrastTxt))

		}


		// The panel and its wrapper start hidden, matching isSlide = false.
		slideView.visibility = View.GONE
		slideViewWrap.visibility = View.GONE
		SlideButtonWrap.visibility = View.GONE

		isSlide = false

		// Closes details without changing the page; onCloseDetails also clears this icon with
		// resource 0.
		burger.setOnClickListener { onCloseDetails(false) }
		settings.setOnClickListener { handlerSlide()  }

		backBtn.setOnClickListener {
				handlerSlide()
			}
		slideViewWrap.setOnClickListener {
				handlerSlide()
			}
		closeBtn.setOnClickListener { buildCloseDialog().show() }
		selectLangBtn.setOnClickListener{ backToLanguageSelection()}
		rateBtn.setOnClickListener { rateApp() }

		// Only sets the isCenter flag; nothing in this class reads it.
		lockSwitch.setOnCheckedChangeListener { buttonView, isChecked ->

			if (isChecked) {
				isCenter = true
				Log.e("isChecked", "isChecked")
			} else {

				isCenter = false
				Log.e("isCheelsecked", "iselseChecked")
			}
		}

	}

	fun rateApp(){
		// Opens the store page for this package; when no app handles the market URI,
		// ActivityNotFoundException is caught and a toast is shown.
		val uri: Uri = Uri.parse("market://details?id=" + this.packageName)
		val goToMarket = Intent(Intent.ACTION_VIEW, uri)
		try {
			startActivity(goToMarket)
		} catch (e: ActivityNotFoundException) {
			Toast.makeText(
					this,
					"Impossible to find an application for the market",
					Toast.LENGTH_LONG
					).show()
		}

	}

	private fun handlerSlide(){
		if(isSlide){
			slideDown(slideView)
		}else{
			slideUp(slideView);
		}

		isSlide = !(isSlide)
	}

	private fun slideUp(view: View) {
		slideView.visibility = View.VISIBLE
		SlideButtonWrap.visibility = View.VISIBLE
		slideViewWrap.visibility = View.VISIBLE
		// Starts one view height below the final place and moves up to it, e.g. a 600 px panel
		// rises from +600 to 0 over 500 ms; fillAfter keeps the end position.
		val animate = TranslateAnimation(
				0F,
				0F,
				view.height.toFloat(),  // fromYDelta
				0F
		)                  // toYDelta
		animate.duration = 500
		animate.fillAfter = true
		view.startAnimation(animate)
	}

	/**
	 * Moves the panel down by its own height, then hides all three views after 500 ms, the same as
	 * the duration, so they vanish when the animation ends.
	 */
	private fun slideDown(view: View) {
		val animate = TranslateAnimation(
				0F,
				0F,
				0F,
				view.height.toFloat()
		)
		animate.duration = 500
		animate.fillAfter = true
		view.startAnimation(animate)
		// Handler() binds to the calling thread's looper, which is the main thread for these click
		// handlers.
		Handler().postDelayed({
			slideView.visibility = View.GONE
			slideViewWrap.visibility = View.GONE
			SlideButtonWrap.visibility = View.GONE
		}, 500)
	}

	private fun initAdapter() {
		try{
			// Keeps two pages on each side of the current one alive.
			view_pager.offscreenPageLimit = 2
			view_pager.adapter = ViewPagerAdapter(applicationContext, supportFragmentManager)
			view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
				override fun onPageScrollStateChanged(state: Int) {}

				override fun onPageSelected(position: Int) {
					playerFragment.onPageSelected(position)

					// Changing pages while details are visible closes them instead of notifying
					// the new page.
					if (trackDetailsFragment.isVisible) {
						onCloseDetails(false)
					} else {
						// Uses the tag format that FragmentPagerAdapter gives its page fragments;
						// when no fragment carries that tag the cast yields null and nothing is
						// called.
						val baseFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.currentItem) as BaseFragment?
						baseFragment?.onShown(position)
					}
				}

				override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
			})
		}catch (error: Error){

		}catch (err: Exception){

		}
	}
	@SuppressLint("LogNotTimber")
	override fun onStart() {
		super.onStart()
		// BIND_AUTO_CREATE creates the service for binding, and startService keeps it running as a
		// started service until destroyService stops it.
		if(playIntent==null){

			playIntent = Intent(applicationContext, MediaService::class.java)
			bindService(playIntent, mediaConnection, Context.BIND_AUTO_CREATE)
			startService(playIntent)
		}

	}

	private fun setMediaPlaybackService() {
		mediaConnection = object : ServiceConnection {
			override fun onServiceConnected(name: ComponentName, service: IBinder) {
				// The binder must be MediaService.MediaBinder; its service becomes reachable
				// through mediaService.
				val mediaBinder = service as MediaService.MediaBinder
				mediaService = mediaBinder.service
				mediaBound = true
			}

			override fun onServiceDisconnected(name: ComponentName) {

				// Clears only the flag; mediaService keeps its last reference.
				mediaBound = false
			}


		}
	}

	fun playTrack(track: Track,audioName:String) {
		try {
			// The same track is left alone while playing, or while paused before its end
			if (mediaService != null && mediaService?.trackId == track.id && (!mediaService?.isNotPlaying()!! || mediaService?.position!! < mediaService?.trackLength!! - 500)) {
				return
			}
			// While the service is not yet bound the track is neither shown in the player nor
			// played.
			if (mediaService != null) {
				playerFragment.onTrackSelected(track)
				mediaService!!.playTrack(track,audioName)
			}
		}catch (error: Error){

		}catch (err: Exception){

		}
	}
	/**
	 * The dialog cannot be cancelled; "Yes" opens location settings with request code 11 and "No"
	 * finishes the activity.
	 */
	private fun buildAlertMessageNoGps() {
		try {
			val builder = AlertDialog.Builder(this).setMessage("Your GPS seems to be disabled, do you want to enable it?")
					.setCancelable(false)
					.setPositiveButton("Yes") { dialog, id -> startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 11) }
					.setNegativeButton("No") { dialog, id ->
						dialog.cancel()
						finish()
					}
			val alert = builder.create()
			alert.show()
		}catch(error: Error){

		}catch (err: Exception){

		}
	}

	/**
	 * Sets high accuracy with a 2000 ms interval and a 1000 ms fastest interval; the settings
	 * check's result is not read here.
	 */
	protected fun startLocationUpdates() {
		mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
		mLocationRequest.interval = INTERVAL
		mLocationRequest.fastestInterval = FASTEST_INTERVAL
		val builder = LocationSettingsRequest.Builder()
		builder.addLocationRequest(mLocationRequest)
		val locationSettingsRequest = builder.build()
		// check avaialbitlity of location services

		val settingsClient = LocationServices.getSettingsClient(this@MainActivity)
		settingsClient.checkLocationSettings(locationSettingsRequest)
		mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
		// Returns only when both fine and coarse permission are missing, so coarse alone is enough
		// to request updates.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return
		}
		// Callbacks run on the calling thread's looper, the main thread when called from onCreate
		// or onRequestPermissionsResult.
		mFusedLocationProviderClient!!.requestLocationUpdates(mLocationRequest,mLocationCallback, Looper.myLooper())
	}

	private val mLocationCallback = object : LocationCallback() {
		override fun onLocationResult(locationResult: LocationResult) {

			// Only the newest fix of each batch is passed on.
			onLocationChanged(locationResult.lastLocation)
		}
	}

	/**
	 * Copies the fix into the shared currentLocation, currentLat and currentLon before checking
	 * tracks.
	 */
	fun onLocationChanged(location: Location) {
		try {
			mLastLocation = location
			currentLocation = mLastLocation
			currentLat = mLastLocation.latitude
			currentLon = mLastLocation.longitude

			Log.e("currentLatitude", currentLat.toString())
			Log.e("currentLongitude", currentLon.toString())

			for (track in listOfTracks) {
				// An Error here skips just this track, while an Exception leaves the loop through
				// the outer catch.
				try {
					val distanceToPoint = measureDistance(mLastLocation.latitude, mLastLocation.longitude, track.latitude, track.longtitude)

					// Each track within its radius is handled in list order, e.g. standing inside
					// track 2 while the service holds track 1 opens details for 2 and sets
					// currentPoint to 2.
					if (distanceToPoint < track.radius) {
						var itemNr = listOfTracks.indexOf(track)
						// The service holds the id of the track it plays, so details open only
						// for a track that the service does not hold yet; later fixes inside the
						// same radius leave it alone.
						if (itemNr != -1 && (mediaService == null || mediaService?.trackId != track.id)) {
							// The track id is passed where onOpenDetails expects an index into
							// listOfTracks.
							onOpenDetails(track.id)
							currentPoint = track.id
						}
					}
				}catch (error: Error){

				}
			}
		}catch (error: Error){

		}catch (err: Exception){

		}

	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		if (requestCode == Constants.LOCATION_REQUEST_PERMISSION) {
			// Only the first result is checked because checkPermissionForLocation asks for a
			// single permission.
			if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocationUpdates()
			} else {
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
			}
		}
	}

	private fun checkPermissionForLocation(context: Context): Boolean {
		val result: Boolean
		// Below API 23 permissions are granted at install time, so true is returned without
		// asking.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.LOCATION_REQUEST_PERMISSION)
				result = false
			} else {
				result = true
			}
		} else {
			result = true
		}
		return result
	}

	fun onOpenDetails(position: Int) {
		try {
			openDetails = true
			mainTitle.text = getString(R.string.backToList)
			if(preferences.getBoolean("contrast_version_app")){
				burger.setImageResource(R.drawable.burger_back_contrast)
			}else{
				burger.setImageResource(R.drawable.burger_back)
			}


			// position indexes listOfTracks; out of range, the last track is marked chosen and
			// details close with a switch to the list, and an empty list throws there, which is
			// caught and logged.
			if (position < listOfTracks.size) {

				listOfTracks[position].isChosen = true


				// The first visit to track 0 stores the start time once; later visits keep the
				// original value.
				if (position == 0 && !preferences.has("startTime")) {
					preferences.putLong("startTime", System.currentTimeMillis())
				}

				// Only a hidden fragment is shown and refreshed; if details are already visible,
				// only the title and icon change.
				if (trackDetailsFragment.isHidden) {
					val transaction = supportFragmentManager.beginTransaction()
					transaction.show(trackDetailsFragment).commit()

					trackDetailsFragment.onShown(position)
					// notifyTrackList subtracts one again, so position 2 marks the track with id 2
					// as playing.
					notifyTrackList(position + 1)
				}
			} else {
				listOfTracks[listOfTracks.size - 1].isChosen = true
				onCloseDetails(true)
			}
		}catch (error: IOException){
			Log.e("Error", error.message.toString())
		}catch (error: Error){
			Log.e("Error", error.message.toString())
		}catch (err: Exception){
			Log.e("Error", err.message.toString())
		}
	}

	fun onCloseDetails(switchToList: Boolean) {

		try {
			openDetails = false
			mainTitle.text = getString(R.string.notification_title)


			// Resource 0 clears the back icon that onOpenDetails set.
			burger.setImageResource(0)
			if (switchToList) {
				if (view_pager.currentItem != 0) {
					view_pager.setCurrentItem(0)
				}
			}

			// onHidden runs before the hide transaction is committed.
			trackDetailsFragment.onHidden()

			val transaction = supportFragmentManager.beginTransaction()
			transaction.hide(trackDetailsFragment).commit()

			val baseFragment = supportFragmentManager.findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + view_pager.currentItem) as BaseFragment?

			 baseFragment?.onShown(0)
		}catch (error: Error){

		}catch (err: Exception){

		}

	}

	/**
	 * Sets isPlaying on each track, true only where the id equals position - 1 and false for the
	 * rest.
	 */
	private fun notifyTrackList(position: Int) {

		for (track in listOfTracks) {
			track.isPlaying = track.id == position - 1
		}
	}


	private fun destroyService() {

		// Clearing the flag first means a second call neither unbinds nor stops again.
		if (mediaBound) {
			mediaBound = false
			unbindService(mediaConnection)
			stopService(playIntent)
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Updates are removed only if startLocationUpdates created the client.
		mFusedLocationProviderClient?.removeLocationUpdates(mLocationCallback)
		destroyService()
	}

	@SuppressLint("SetTextI18n")
	private fun buildCloseDialog(): Dialog {
		val dialog = Dialog(this)

		dialog.setContentView(R.layout.close_app_dialog)
		dialog.setCancelable(false)
		try {
			if(contrast){
				dialog.findViewById<LinearLayout>(R.id.dialogBackgroung).setBackgroundColor(resources.getColor(R.color.ContrastBackground500))
			}


			val buttonOK = dialog.findViewById<Button>(R.id.positive_button)
			if(contrast){
				buttonOK.setBackgroundResource(R.drawable.contrast_button)
				buttonOK.setTextColor(buttonOK.resources.getColor(R.color.ContrastBackground))
			}
			// "Yes" finishes the activity, and onDestroy then unbinds and stops the service.
			buttonOK.setOnClickListener { super@MainActivity.finish() }
			buttonOK.text = getString(R.string.close_alert_yes)

			val buttonNO = dialog.findViewById<Button>(R.id.negative_button)
			if(contrast){
				buttonNO.setBackgroundResource(R.drawable.contrast_button)
				buttonNO.setTextColor(buttonNO.resources.getColor(R.color.ContrastBackground))
			}
			buttonNO.setOnClickListener{ dialog.dismiss()}
			buttonNO.text = getString(R.string.close_alert_no)

			val title = dialog.findViewById<TextView>(R.id.titleCloseDialog)
			if(contrast){
				title.setTextColor(title.resources.getColor(R.color.ContrastTxt))
			}
			title.text = getString(R.string.close_alert_q)
		}catch (error: IOException) {
			Log.e("Close", error.message)
		}catch (error: Error) {
			Log.e("Close", error.message)
		}catch (err: java.lang.Exception) {
			Log.e("Close", err.message)
		}
		return dialog

	}

	/**
	 * Cancels the notification only when nothing is playing, so a playing track keeps it, then
	 * opens SlideUpActivity and finishes this screen.
	 */
	fun backToLanguageSelection(){

			if (mediaService != null && mediaService!!.isNotPlaying()) {
				mediaService!!.cancelNotification()
			}
			startActivity(Intent(this, SlideUpActivity::class.java))
			super.finish()

	}

	fun getViewPager(): ViewPager{
		return view_pager
	}

	/**
	 * Back closes the panel first; otherwise it closes open details and returns to page 0, or else
	 * asks before closing, and it never calls super.onBackPressed.
	 */
	override fun onBackPressed() {
		try {
			if(isSlide){
				handlerSlide()
			}else{
				if (mediaService != null && mediaService!!.isNotPlaying()) {
					mediaService!!.cancelNotification()
				}
				if (openDetails) {
					onCloseDetails(true)
				} else {

					buildCloseDialog().show()
				}
			}
		}catch (error: Error){

		}catch (err: Exception){

		}

	}
}
