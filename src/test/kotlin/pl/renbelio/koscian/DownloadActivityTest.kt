/*
 * Serves tour archives from a local test server and drives the download and update screens. A good
 * archive is unpacked into the tour's folder, its version is stored and the tour opens. A server
 * error, a broken archive or no connection ends in the connection dialog. The intent extras name
 * the folder, link and version the screens work from, and the server is closed after each test.
 */
package pl.renbelio.koscian

import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import pl.renbelio.koscian.Preferences.Preferences
import pl.renbelio.koscian.ViewDownload_Update.DownloadActivity
import pl.renbelio.koscian.ViewDownload_Update.UpdateActivity

@RunWith(RobolectricTestRunner::class)
class DownloadActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val files = app.getExternalFilesDir(null)!!
    private val server = LocalServer()

    @After
    fun stopServer() = server.close()

    private fun tourZip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        // The third entry's name climbs out of the target folder, and the test checks that nothing
        // is written outside it.
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in listOf("Content/Tracks/00.mp3" to "audio", "Content/Pictures/00/00.jpg" to "photo", "../outside.txt" to "escape")) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun intent(target: Class<*>) = Intent(app, target)
        .putExtra("folder", "Content-1-pl").putExtra("link", "l1").putExtra("version", "3")

    private fun download(intent: Intent): DownloadActivity {
        // The archive is placed at the path built from the folder name before the activity starts.
        server.files["/App/app_koscian/Content-1-pl.zip"] = tourZip()
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
        // Polls until MainActivity is the next started activity.
        waitUntil("the tour to open") { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        return activity
    }

    @Test
    fun downloadUnpacksTheTourInsideItsFolderStoresTheVersionAndOpensIt() {
        val activity = download(intent(DownloadActivity::class.java))

        assertEquals("audio", File(files, "Content-1-pl/Content/Tracks/00.mp3").readText())
        assertEquals("photo", File(files, "Content-1-pl/Content/Pictures/00/00.jpg").readText())
        // Neither the escaping entry nor the downloaded archive is left in the files directory.
        assertFalse(File(files, "outside.txt").exists())
        assertFalse(File(files, "Content-1-pl.zip").exists())
        // The version extra, 3, is stored under the folder name.
        assertEquals(3, Preferences(app).getInt("Content-1-pl"))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun aServerErrorShowsTheDialogAndABrokenArchiveIsFetchedAgainNotInstalled() {
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent(DownloadActivity::class.java)).setup().get()
        // No archive has been put on the server yet, so this first attempt fails.
        waitUntil("the dialog") { shownDialog() != null }
        assertEquals(app.getString(R.string.isConected), shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())

        server.files["/App/app_koscian/Content-1-pl.zip"] = "not a zip".toByteArray()
        // button1 is the dialog's positive button. Pressing it fetches again, now getting an
        // archive that cannot be unzipped.
        shownDialog()!!.findViewById<Button>(android.R.id.button1).performClick()
        val end = System.currentTimeMillis() + 2_000
        waitUntil("two seconds") { System.currentTimeMillis() > end }
        // Two seconds later nothing has opened the tour and no version is stored, so the broken
        // archive was not installed.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name })
        assertFalse(Preferences(app).has("Content-1-pl"))

        server.files["/App/app_koscian/Content-1-pl.zip"] = tourZip()
        // Once a valid archive is served, the fetch succeeds without another tap.
        waitUntil("the tour to open") { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        assertEquals("audio", File(files, "Content-1-pl/Content/Tracks/00.mp3").readText())
    }

    @Test
    fun noConnectionShowsTheConnectionDialog() {
        goOffline()
        Robolectric.buildActivity(DownloadActivity::class.java, intent(DownloadActivity::class.java)).setup()
        waitUntil("the connection dialog") { shownDialog() != null }
        assertEquals(app.getString(R.string.isConected), shownDialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun updateDownloadsTheNewerVersionAndCancelOpensTheTourAsItIs() {
        // A stored version of 2 is older than the extra's 3.
        Preferences(app).putInt("Content-1-pl", 2)
        val update = Robolectric.buildActivity(UpdateActivity::class.java, intent(UpdateActivity::class.java)).setup().get()
        update.findViewById<Button>(R.id.updateOk).performClick()
        val next = shadowOf(update).nextStartedActivity
        assertEquals(DownloadActivity::class.java.name, next.component!!.className)
        // The intent that the OK button started is replayed as the download.
        download(next)
        assertEquals(3, Preferences(app).getInt("Content-1-pl"))
        assertTrue(File(files, "Content-1-pl/Content/Tracks/00.mp3").isFile)

        val cancel = Robolectric.buildActivity(UpdateActivity::class.java, intent(UpdateActivity::class.java)).setup().get()
        cancel.findViewById<Button>(R.id.updateCancel).performClick()
        // Cancel opens the tour without downloading.
        assertEquals(MainActivity::class.java.name, shadowOf(cancel).nextStartedActivity.component!!.className)
    }

    @Test
    fun sizeLabelsReadInTheUnitOfTheirSize() {
        // Each unit divides by 1024, and from KB up the size shows two decimals. For example,
        // 1,610,612,736 is 1.5 × 1024³, so it reads 1.50 GB, while anything below 1024 prints as
        // whole bytes.
        assertEquals(
            listOf("500 Bytes", "1.00 KB", "5.00 MB", "1.50 GB", "3.00 TB"),
            listOf(500L, 1024L, 5_242_880L, 1_610_612_736L, 3_298_534_883_328L).map { DownloadActivity.ConverterUtils.getSize(it) })
    }
}
