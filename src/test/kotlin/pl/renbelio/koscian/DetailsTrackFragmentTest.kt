/*
 * Opens track details inside the tour activity and checks what they show: name, description, 3D
 * model page, photo slider with its dots, the video on the SI route, and the three-answer quiz
 * whose points and answers go to Preferences. Each open first closes any details and waits, then
 * waits until the details fragment is visible, so each check sees views rebuilt for that track.
 */
package pl.renbelio.koscian

import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.VideoView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import pl.renbelio.koscian.Preferences.Preferences
import pl.renbelio.koscian.Slider.SliderView

@RunWith(RobolectricTestRunner::class)
class DetailsTrackFragmentTest {

    private val preferences = Preferences(RuntimeEnvironment.getApplication())

    private fun open(activity: MainActivity, position: Int) {
        activity.onCloseDetails(false)
        idleFor(100)
        activity.onOpenDetails(position)
        waitUntil("the details of $position") { !details(activity).isHidden }
    }

    private fun answer(activity: MainActivity, index: Int) =
        activity.findViewById<Button>(listOf(R.id.answer1, R.id.answer2, R.id.answer3)[index])

    /** For each answer button: enabled, and the background it shows. */
    private fun buttons(activity: MainActivity) = (0..2).map { answer(activity, it).isEnabled to shadowOf(answer(activity, it).background).createdFromResId }

    @Test
    fun detailsShowTheTrackItsModelAndOneSlidePerPhoto() {
        val (activity, _) = startTour()
        open(activity, 0)
        assertEquals("Rynek", text(activity, R.id.nameTitle))
        assertEquals("Ratusz", text(activity, R.id.descriptionTitle))
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("https://model.example/3d", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // A link under the model page's address stays in the WebView and returns false. Any other
        // address returns true and is passed on as the data of a started activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://model.example/3d/view?part=2"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"))
        assertEquals("https://other.example/", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(2, activity.findViewById<SliderView>(R.id.slider).fragment.size)
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.pagesContainer).childCount)

        val more = activity.findViewById<Button>(R.id.moreBtn)
        // The more button hides the model and swaps its label to the back text, and a second press
        // shows the model again.
        more.performClick()
        assertEquals(View.GONE, webView.visibility)
        assertEquals(activity.getString(R.string.backD), more.text.toString())
        more.performClick()
        assertEquals(View.VISIBLE, webView.visibility)

        open(activity, 1)
        // For track 1 the description, the model and the more button are gone, and the page row
        // has no dots, so nothing from track 0 remains.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.descriptionTitle).visibility)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.GONE, more.visibility)
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.pagesContainer).childCount)
    }

    @Test
    fun theSiRouteShowsTheTrackVideoInsteadOfPhotos() {
        // The flag is stored before the tour starts, so the details take the video route.
        preferences.putBoolean("si_SI_in_aplication", true)
        val (activity, _) = startTour()
        open(activity, 0)
        val video = activity.findViewById<VideoView>(R.id.video_detail)
        assertEquals(View.VISIBLE, video.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sliderWrap).visibility)
        assertEquals(File(activity.getExternalFilesDir(null), "Content-1-pl/Content/Video/00.mkv").path, shadowOf(video).videoURIString)

        activity.findViewById<Button>(R.id.fullScreen).performClick()
        val player = shadowOf(activity).nextStartedActivity
        // Full screen hands the same file to another app through the file provider's content URI,
        // typed as any video.
        assertEquals("content://pl.renbelio.koscian.fileprovider/content/Content-1-pl/Content/Video/00.mkv", player.dataString)
        assertEquals("video/*", player.type)
    }

    @Test
    fun quizScoresThreeForARightFirstAnswerTwoForASecondAndThenNothing() {
        val (activity, _) = startTour()
        open(activity, 0)
        answer(activity, 0).performClick()
        // A wrong first answer scores nothing and disables only that button, which is marked
        // incorrect.
        assertEquals(0, preferences.getInt("points"))
        assertEquals(listOf(false to R.drawable.answer_incorrect_button, true to R.drawable.answer_default_button, true to R.drawable.answer_default_button), buttons(activity))

        answer(activity, 1).performClick()
        // A right answer on the second try scores 2. Every button is then disabled, with the right
        // one marked correct and the untried one unselected.
        assertEquals(2, preferences.getInt("points"))
        assertEquals(listOf(false to R.drawable.answer_incorrect_button, false to R.drawable.answer_correct_button, false to R.drawable.answer_unselected_button), buttons(activity))
        assertTrue(preferences.isCorrectAnswer(0))
        // Both tries are stored for track 0: first answer 0, then answer 1.
        assertEquals(0 to 1, preferences.getAnswer1(0) to preferences.getAnswer2(0))

        answer(activity, 2).performClick()
        assertEquals(2, preferences.getInt("points"))

        open(activity, 1)
        answer(activity, 0).performClick()
        // A right first answer scores 3, taking the total from 2 to 5, and the unused second try
        // is stored as -1.
        assertEquals(5, preferences.getInt("points"))
        assertEquals(0 to -1, preferences.getAnswer1(1) to preferences.getAnswer2(1))
    }

    @Test
    fun eachTrackShowsItsOwnStoredAnswers() {
        val (activity, _) = startTour()
        open(activity, 0)
        answer(activity, 2).performClick()

        open(activity, 1)
        // Track 1 starts untouched even though track 0 has a wrong answer.
        assertTrue(buttons(activity).all { it == true to R.drawable.answer_default_button })
        answer(activity, 0).performClick()
        assertEquals(3, preferences.getInt("points"))

        open(activity, 0)
        // Back on track 0, only its wrong answer is shown and disabled, and the other two stay
        // open.
        assertEquals(listOf(true to R.drawable.answer_default_button, true to R.drawable.answer_default_button, false to R.drawable.answer_incorrect_button), buttons(activity))
        assertTrue(preferences.isCorrectAnswer(1))
    }
}
