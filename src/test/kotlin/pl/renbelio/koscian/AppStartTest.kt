/*
 * Finds the launcher activity through the package manager instead of naming it, runs it through
 * setup and prints every visible text with its hint. It then checks that the code form is showing.
 * A PNG of the screen is written only when the property is set.
 */
package pl.renbelio.koscian

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app as Android does: the launcher intent from the manifest. Also the README's start
 * command, which prints the first screen and, with -Dstart.screenshot=FILE, draws it to a PNG.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsTheCodeForm() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes back as Class<*>, and the unchecked cast lets buildActivity accept it.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()

        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        printTexts(root)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codeUnlockBlock).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.codeEdit).visibility)

        System.getProperty("start.screenshot")?.let { path ->
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 is ignored.
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $path")
        }
    }

    private fun printTexts(view: View) {
        // A hidden view ends the walk for its whole subtree, so only what a user could see is
        // printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  ${view.javaClass.simpleName}: \"${view.text}\"" + (view.hint?.let { " (hint \"$it\")" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
