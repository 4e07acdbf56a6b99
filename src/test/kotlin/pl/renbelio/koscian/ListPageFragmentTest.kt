/*
 * Checks the tour's track list: its rows, that a tap on a disabled row opens nothing while an
 * enabled row opens and selects its track, and that closing the details with a refresh redraws the
 * rows.
 */
package pl.renbelio.koscian

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListPageFragmentTest {

    private fun row(list: RecyclerView, position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun resource(view: ImageView) = view.drawable?.let { shadowOf(it).createdFromResId } ?: 0

    @Test
    fun rowsShowTheTracksAndATapOnAnEnabledOneOpensItsDetails() {
        val (activity, _) = startTour()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("0", row(list, 0).findViewById<TextView>(R.id.track_id).text.toString())
        // An AR track's label ends in (AR +), while the others keep a trailing space after the
        // name.
        assertEquals("Rynek  (AR +)", row(list, 0).findViewById<TextView>(R.id.track_description).text.toString())
        assertEquals("Fara ", row(list, 1).findViewById<TextView>(R.id.track_description).text.toString())

        row(list, 2).performClick()
        idleFor(100)
        // Row 2 does not open details, so after a short idle they are still hidden.
        assertTrue(details(activity).isHidden)

        row(list, 1).performClick()
        waitUntil("the details") { !details(activity).isHidden }
        assertEquals("Fara", text(activity, R.id.nameTitle))
        assertTrue(listOfTracks[1].isChosen)
        // The tab is shown again, and the list redrawn, with the new states.
        activity.onCloseDetails(true)
        idleFor(100)
        // After the refresh, only the chosen row shows the play indicator and the selected badge,
        // and row 0 has no image.
        assertEquals(R.drawable.mc_play_indicator, resource(row(list, 1).findViewById(R.id.imageView)))
        assertEquals(0, resource(row(list, 0).findViewById(R.id.imageView)))
        assertEquals(R.drawable.circle_bg_selected, shadowOf(row(list, 1).findViewById<TextView>(R.id.track_id).background).createdFromResId)
    }
}
