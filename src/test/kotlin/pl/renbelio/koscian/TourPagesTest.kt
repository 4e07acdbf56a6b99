/*
 * Checks the tour's other pages, each reached through its tab button on a tour built by startTour:
 * the map page's AR button, the QR scanner, the keypad and the info page's links. A scanned or
 * typed number ends in opening a track's details. The tests detect this by waiting until the
 * details fragment is no longer hidden. Camera frames are built here and delivered through
 * Robolectric's camera shadow.
 */
package pl.renbelio.koscian

import android.content.Intent
import android.hardware.Camera
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import me.dm7.barcodescanner.zxing.ZXingScannerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import pl.renbelio.koscian.ARView.ARView

/** The pager's pages besides the list: map, QR scan, info and keypad. */
@RunWith(RobolectricTestRunner::class)
class TourPagesTest {

    @Test
    fun mapPageOpensWithItsArButtonWhichStartsTheArView() {
        val (activity, _) = startTour()
        activity.findViewById<Button>(R.id.tab_button_map).performClick()
        // The 100 ms lets the pager reach the map page before its AR button is clicked.
        idleFor(100)
        activity.findViewById<Button>(R.id.button_ar).performClick()
        assertEquals(ARView::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The host's part: the camera delivers one preview frame showing a QR code of [text]. */
    private fun showToCamera(scanner: ZXingScannerView, text: String) {
        // The scanner keeps its camera in a private field, which is read here by reflection.
        val camera = ZXingScannerView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        // The code is drawn at the preview's full size, so it fills the frame.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // The buffer has the size of a 4:2:0 frame: a full luma plane followed by half as much
        // chroma. Only the luma plane carries the code.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // Row by row, dark modules become luma 0 and light ones 255.
        for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = if (code[x, y]) 0 else 255.toByte()
        // The shadow hands the frame to the preview callback the scanner registered.
        shadowOf(camera).invokePreviewCallback(frame)
        idleFor(0)
    }

    @Test
    fun scannedTrackNumberOpensItsDetailsAndAnyOtherCodeKeepsScanning() {
        val (activity, _) = startTour()
        activity.findViewById<Button>(R.id.tab_button_qr).performClick()
        // The scanner is the first child the QR page puts into its content frame.
        val scanner = activity.findViewById<FrameLayout>(R.id.content_frame).getChildAt(0) as ZXingScannerView

        // The tour has only tracks 0 to 2, so 7 names no track and gives a toast.
        showToCamera(scanner, "7")
        assertEquals("Nie ma takiego nagrania", ShadowToast.getTextOfLatestToast())
        val toasts = ShadowToast.shownToastCount()
        // A code that isn't a number also adds just one toast and leaves the details closed.
        showToCamera(scanner, "Rynek")
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertTrue(details(activity).isHidden)

        // 1 is a known track, so its details open.
        showToCamera(scanner, "1")
        waitUntil("the details") { !details(activity).isHidden }
        assertEquals("Fara", text(activity, R.id.nameTitle))
    }

    @Test
    fun keypadBuildsTheNumberAndPlayOpensThatTrack() {
        val (activity, _) = startTour()
        activity.findViewById<Button>(R.id.tab_buttom_muzeum).performClick()
        idleFor(100)
        // The keypad is the pager's fifth page, at index 4.
        assertEquals(4, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        val play = activity.findViewById<Button>(R.id.play)
        val clear = activity.findViewById<ImageButton>(R.id.clear)

        // With nothing typed, play asks for a number.
        play.performClick()
        assertEquals("Wpisz numer nagrania", ShadowToast.getTextOfLatestToast())
        // Eleven nines name no track, so play opens nothing.
        repeat(11) { activity.findViewById<Button>(R.id.nr9).performClick() }
        play.performClick()
        idleFor(100)
        assertTrue(details(activity).isHidden)

        // Eleven clears remove every typed digit before the new number is entered.
        repeat(11) { clear.performClick() }
        activity.findViewById<Button>(R.id.zero).performClick()
        activity.findViewById<Button>(R.id.nr1).performClick()
        // The label keeps the leading zero, and 01 still opens track 1.
        assertEquals("01", text(activity, R.id.editLable))
        play.performClick()
        waitUntil("the details") { !details(activity).isHidden }
        assertEquals("Fara", text(activity, R.id.nameTitle))
    }

    @Test
    fun infoPageButtonsOpenTheirWebPages() {
        val (activity, _) = startTour()
        activity.findViewById<Button>(R.id.tab_button_informations).performClick()
        val pages = listOf(R.id.imageLogoInfoRenbelio, R.id.more, R.id.buttonInstagram, R.id.buttonFacebook).map { id ->
            activity.findViewById<android.view.View>(id).performClick()
            // Each button starts an ACTION_VIEW intent whose data is the page's address.
            shadowOf(activity).nextStartedActivity.also { assertEquals(Intent.ACTION_VIEW, it.action) }.dataString
        }
        assertEquals(listOf("https://www.vendor.example", "https://www.client.example/", "https://www.instagram.com/example_town/", "https://www.facebook.com/example_center/"), pages)
    }
}
