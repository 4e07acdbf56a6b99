/*
 * Checks the tour screen: loading the route, paging by the tab buttons, the settings panel with
 * its switch and buttons, the GPS alert, and a location fix that opens the nearby track's details
 * just once. Shared state such as listOfTracks, contentFolder, isCenter, currentPoint and
 * currentLat is read straight from the app's top-level values.
 */
package pl.renbelio.koscian

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.Button
import android.widget.Switch

import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import pl.renbelio.koscian.LandingView.SlideUpActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tourLoadsTheRouteTabsSwitchPagesAndLanguageReturnsToTheMenu() {
        val (activity, _) = startTour()
        assertEquals(listOf("Rynek", "Fara", "Zamek"), listOfTracks.map { it.name })
        assertEquals("Content-1-pl", contentFolder)

        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // Each tab button moves the pager to its own page. The list tab comes last, so the pager
        // ends back on page 0.
        for ((tab, page) in listOf(R.id.tab_button_map to 1, R.id.tab_button_qr to 2, R.id.tab_button_informations to 3, R.id.tab_button_list to 0)) {
            activity.findViewById<Button>(tab).performClick()
            assertEquals(page, pager.currentItem)
        }

        activity.findViewById<Button>(R.id.selectLang).performClick()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Changing the language starts the menu and finishes the tour.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsPanelSlidesAndItsButtonsAct() {
        val (activity, _) = startTour()
        val panel = activity.findViewById<View>(R.id.slideView)
        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(View.VISIBLE, panel.visibility)

        val lock = activity.findViewById<Switch>(R.id.switch_slide_center_map)
        lock.isChecked = false
        // The switch writes isCenter directly on each change.
        assertFalse(isCenter)
        lock.isChecked = true
        assertTrue(isCenter)

        activity.findViewById<Button>(R.id.rateApp).performClick()
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // Rate opens this package's store page through a market: URI.
        assertEquals("market://details?id=pl.renbelio.koscian", rate.dataString)

        activity.findViewById<Button>(R.id.closeApp).performClick()
        shownDialog()!!.findViewById<Button>(R.id.negative_button).performClick()
        // The negative button of the close dialog keeps the app open.
        assertFalse(activity.isFinishing)

        activity.findViewById<Button>(R.id.backSlide).performClick()
        // The panel slides out, and idling 600 ms lets the animation finish before the panel is
        // gone.
        idleFor(600)
        assertEquals(View.GONE, panel.visibility)

        activity.findViewById<Button>(R.id.closeApp).performClick()
        shownDialog()!!.findViewById<Button>(R.id.positive_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gpsOffShowsTheAlert() {
        // With GPS disabled, the alert appears as the tour starts.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        startTour()
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
            shownDialog()!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun locationFixInsideATrackRadiusOpensItsDetailsOnceForTheTrackPlaying() {
        // Fine location is granted before the tour starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (activity, _) = startTour()
        assertTrue(details(activity).isHidden)

        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 52.08801
        fix.longitude = 16.6407
        // The fix lies inside Fara's radius, so its details open and Fara becomes the current
        // point.
        activity.onLocationChanged(fix)

        waitUntil("the details") { !details(activity).isHidden }
        assertEquals("Fara", text(activity, R.id.nameTitle))
        assertEquals(1, currentPoint)
        assertEquals(52.08801, currentLat, 0.0)

        activity.onCloseDetails(false)
        idleFor(100)
        activity.onLocationChanged(fix)
        idleFor(100)
        // The same fix again, after closing, does not reopen the track that is already playing.
        assertTrue(details(activity).isHidden)
    }
}
