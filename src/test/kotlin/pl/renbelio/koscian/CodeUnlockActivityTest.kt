/*
 * Drives the code form through its field and button. An accepted code starts the menu, and a later
 * start of the form goes straight there with the form hidden. A blank entry only shows a toast,
 * and a rejected one clears the field and starts nothing.
 */
package pl.renbelio.koscian

import android.view.View
import android.widget.Button
import android.widget.EditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import pl.renbelio.koscian.LandingView.CodeUnlockActivity
import pl.renbelio.koscian.LandingView.SlideUpActivity

@RunWith(RobolectricTestRunner::class)
class CodeUnlockActivityTest {

    private fun start() = Robolectric.buildActivity(CodeUnlockActivity::class.java).setup().get()

    private fun enter(activity: CodeUnlockActivity, code: String) {
        activity.findViewById<EditText>(R.id.codeEdit).setText(code)
        activity.findViewById<Button>(R.id.codeBtn).performClick()
    }

    @Test
    fun acceptedCodeOpensTheMenuAndANewStartWithinADaySkipsTheForm() {
        val activity = start()
        enter(activity, "4321")
        assertEquals(SlideUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A fresh activity reads what the first acceptance stored, and both starts fall well
        // within a day.
        val again = start()
        assertEquals(SlideUpActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, again.findViewById<View>(R.id.codeUnlockBlock).visibility)
    }

    @Test
    fun blankCodeAsksForOneAndWrongCodeClearsTheField() {
        val activity = start()
        // Two spaces count as blank and get the prompt, not the wrong-code path.
        enter(activity, "  ")
        assertEquals("Wpisz Kod", ShadowToast.getTextOfLatestToast())

        enter(activity, "1234")
        assertEquals("", activity.findViewById<EditText>(R.id.codeEdit).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codeUnlockBlock).visibility)
        // Null because neither entry started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
