/*
 * Drives MediaService and the tour screen together under Robolectric: each test starts the tour
 * through startTour, opens a track through the activity, then acts through the posted
 * notification's actions, the player bar's buttons or direct service calls. It then checks the
 * service's state and the views. Every helper ends by running the main looper, so a check right
 * after it sees what the action posted. Track lengths come from startTour: track 0 lasts 60 s and
 * track 1 lasts 90 s.
 */
package pl.renbelio.koscian

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.ImageButton

import androidx.viewpager.widget.ViewPager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import pl.renbelio.koscian.Utils.MediaService

@RunWith(RobolectricTestRunner::class)
class MediaServiceTest {

    /**
     * Read once from the test's application; allNotifications holds every notification posted
     * during the test.
     */
    private val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Opens a track as the list does, then waits up to waitUntil's limit until the service reports
     * that same track as playing. A check made earlier could still see the previous track.
     */
    private fun play(activity: MainActivity, service: MediaService, position: Int) {
        activity.onOpenDetails(position)
        waitUntil("track $position playing") { service.trackId == position && service.isPlaying() }
    }

    /** The system's part: delivering a notification action's intent to the service. */
    private fun tapAction(service: MediaService, title: String) {
        // The newest notification is used because its action titles follow the state: after a
        // pause the middle action is titled "Odtwórz" rather than "Pause". A title with no match
        // makes first throw.
        val action = notifications.allNotifications.last().actions.first { it.title == title }
        // The pending intent's saved intent reaches onStartCommand as the system would deliver it,
        // with flags 0 and start id 1.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 1)
        idleFor(0)
    }

    /** Seeks are done by the media decoder on its own time: this lets them finish. */
    private fun seek(service: MediaService, position: Int) {
        service.seekTo(position)
        idleFor(0)
    }

    private fun click(activity: MainActivity, id: Int) {
        activity.findViewById<ImageButton>(id).performClick()
        idleFor(0)
    }

    @Test
    fun openingATrackPlaysItsFileAndShowsTheMediaNotification() {
        val (activity, service) = startTour()
        play(activity, service, 1)
        // 90,000 ms is the length startTour gave track 01's file.
        assertEquals(90_000, service.trackLength)
        // single also asserts that opening the track posted exactly one notification.
        val notification = notifications.allNotifications.single()
        assertEquals("1. Fara", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Do tyłu", "Pause", "Do przodu"), notification.actions.map { it.title.toString() })
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // The labels are filled on the main looper's time; after a second, 90,000 ms shows as
        // 1:30.
        idleFor(1_000)
        assertEquals("Fara", text(activity, R.id.tv_current_track))
        assertEquals("1:30", text(activity, R.id.endTime))
    }

    @Test
    fun notificationActionsPauseplayRewindAndForward() {
        val (activity, service) = startTour()
        play(activity, service, 0)
        tapAction(service, "Pause")
        assertFalse(service.isPlaying())
        seek(service, 10_000)
        tapAction(service, "Do przodu")
        // Each forward or back action moves by 5 s: 10,000 becomes 15,000, then 10,000 again.
        assertEquals(15_000, service.position)
        tapAction(service, "Do tyłu")
        assertEquals(10_000, service.position)
        tapAction(service, "Odtwórz")
        assertTrue(service.isPlaying())
    }

    @Test
    fun playerBarTogglesAndSkipsFiveSecondsWithinTheTrack() {
        val (activity, service) = startTour()
        play(activity, service, 0)
        click(activity, R.id.play_pause_toggle)
        assertFalse(service.isPlaying())
        click(activity, R.id.play_pause_toggle)
        assertTrue(service.isPlaying())
        // The third toggle pauses again, so the position stays where the seeks put it.
        click(activity, R.id.play_pause_toggle)

        seek(service, 2_000)
        // Going back from 2,000 would give -3,000; the position stops at 0.
        click(activity, R.id.rewind_button)
        assertEquals(0, service.position)
        seek(service, 58_000)
        // Going forward from 58,000 would give 63,000; the position stops at track 0's 60,000
        // length, shown as 1:00.
        click(activity, R.id.forward_button)
        assertEquals(60_000, service.position)
        assertEquals("1:00", text(activity, R.id.currentTime))
    }

    @Test
    fun previousAndNextOpenTheNeighbouringTracksAndNextAfterTheLastReturnsToTheList() {
        val (activity, service) = startTour()
        play(activity, service, 0)
        click(activity, R.id.next_button)
        // The 600 ms lets the switch to the next track's details finish before the title is read.
        idleFor(600)
        assertEquals("Fara", text(activity, R.id.nameTitle))
        assertEquals(1, service.trackId)

        click(activity, R.id.prev_button)
        idleFor(1_100)
        assertEquals("Rynek", text(activity, R.id.nameTitle))

        // From track 0, two nexts reach track 2, the last of the three; one more next leaves the
        // details.
        click(activity, R.id.next_button)
        idleFor(600)
        click(activity, R.id.next_button)
        idleFor(600)
        assertEquals(2, service.trackId)
        click(activity, R.id.next_button)
        idleFor(600)
        // After the last track the details hide, the pager returns to its first page, and track 2
        // stays marked chosen.
        assertTrue(details(activity).isHidden)
        assertEquals(0, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertTrue(listOfTracks[2].isChosen)
    }

    @Test
    fun aClientBindingAgainToTheStartedServicePlaysAndARingingCallPausesIt() {
        val (activity, service) = startTour()
        play(activity, service, 0)
        // The system's part: the last client unbinds, and a new one binds to the started service.
        val intent = Intent(activity, MediaService::class.java)
        // The system calls onRebind only when onUnbind returned true.
        if (service.onUnbind(intent)) service.onRebind(intent)
        activity.onCloseDetails(false)
        idleFor(100)
        // Playing another track after the rebind shows the service still serves the activity.
        play(activity, service, 1)
        // Setting the shadow's call state to ringing notifies the listeners registered with the
        // telephony service, and the service is expected to pause.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertFalse(service.isPlaying())
    }
}
