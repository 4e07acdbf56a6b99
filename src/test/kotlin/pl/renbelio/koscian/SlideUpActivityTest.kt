/*
 * Exercises the language menu, SlideUpActivity, against a tour database file and a local HTTP
 * server. Each test builds the menu, waits until the language grid has an adapter, and then taps
 * rows and dialog buttons. It checks the dialogs shown, the preferences written and the next
 * activity started. The database file and the server's properties are set when the test instance
 * is created, so every test begins online with the three routes pl, en and ad. goOffline points
 * the connectivity check at a closed port, and stored settings are read back through Preferences
 * on the same application.
 */
package pl.renbelio.koscian

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.provider.FirebaseInitProvider

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import pl.renbelio.koscian.LandingView.InformationActivity
import pl.renbelio.koscian.LandingView.SlideUpActivity
import pl.renbelio.koscian.MainActivity
import pl.renbelio.koscian.Preferences.Preferences
import pl.renbelio.koscian.ViewDownload_Update.DownloadActivity
import pl.renbelio.koscian.ViewDownload_Update.UpdateActivity

@RunWith(RobolectricTestRunner::class)
class SlideUpActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = Preferences(app)
    /**
     * Written before any activity starts, so the menu loads its routes from this file; the file is
     * read again later to check what the app wrote.
     */
    private val database = useDatabase()
    /**
     * Nullable so a test that closes the server itself can clear it, which keeps stopServer from
     * closing it twice.
     */
    private var server: LocalServer? = LocalServer()

    @After
    fun stopServer() {
        server?.close()
    }

    private fun startMenu(lang: String? = null): SlideUpActivity {
        val intent = Intent(app, SlideUpActivity::class.java)
        // With no language given the extra is left out, so the activity's own default applies.
        lang?.let { intent.putExtra("lang", it) }
        // setup runs create, start and resume, so the activity is in the foreground when it is
        // returned.
        return Robolectric.buildActivity(SlideUpActivity::class.java, intent).setup().get()
    }

    private fun grid(activity: SlideUpActivity) = activity.findViewById<RecyclerView>(R.id.greed)

    private fun startMenuWithGrid(lang: String? = null): SlideUpActivity {
        val activity = startMenu(lang)
        // The adapter is set only once the routes are loaded, so the grid can't be read right
        // after the start.
        waitUntil("the language grid") { grid(activity).adapter != null }
        return activity
    }

    /** The grid's rows as the adapter binds them: the name and the flag's resource. */
    private fun rows(activity: SlideUpActivity): List<Pair<String, Int>> {
        val adapter = grid(activity).adapter!!
        // Each position gets a new holder bound directly, so rows are read whether or not the
        // RecyclerView has laid them out.
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(grid(activity), adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tv_item).text.toString() to
                shadowOf(holder.itemView.findViewById<ImageView>(R.id.img_item_menu).drawable).createdFromResId
        }
    }

    private fun tapFlag(activity: SlideUpActivity, name: String) {
        val adapter = grid(activity).adapter!!
        // indexOfFirst gives -1 when no row has the name, and binding that position then fails.
        val i = rows(activity).indexOfFirst { it.first == name }
        val holder = adapter.createViewHolder(grid(activity), adapter.getItemViewType(i))
        adapter.bindViewHolder(holder, i)
        // The click reaches the listener the adapter set while binding this holder.
        holder.itemView.performClick()
    }

    private fun waitForRouteDialog(): android.app.Dialog {
        // The route dialog is told apart from other dialogs by its R.id.massage view.
        waitUntil("the route dialog") { shownDialog()?.findViewById<TextView>(R.id.massage) != null }
        return shownDialog()!!
    }

    /**
     * android.R.id.message is the view holding an AlertDialog's message text.
     */
    private fun message(dialog: android.app.Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun firstStartStoresTheRoutesAndShowsTheCurrentLanguageFirst() {
        val activity = startMenuWithGrid("en")

        // With "en" the matching route comes first, and the others follow in the database's order,
        // pl then ad.
        assertEquals(listOf("English" to R.drawable.en, "Polski" to R.drawable.pl, "Audiodeskrypcja" to R.drawable.ad), rows(activity))
        assertEquals(3, preferences.getInt("routeCount"))
        // routesList keeps the routes in the order shown, not in the database's order.
        assertEquals(listOf("en", "pl", "ad"), preferences.getRoute("routesList").map { it.index })
        val route = preferences.getMap("1_route")
        assertEquals(listOf("Rynek", "Fara"), route.map { it.name })
        // Every stored point of route 1 starts enabled, with a map, and not playing.
        assertTrue(route.all { it.isEnabled && it.isMap && !it.isPlaying })
        assertEquals(1, preferences.getMap("3_route").size)
        // alertDialog must exist here, and it is closed once the grid is shown.
        assertFalse(activity.alertDialog!!.isShowing)
    }

    @Test
    fun offlineShowsTheConnectionDialogUntilOnlineThenTheSavedGrid() {
        goOffline()
        val activity = startMenu()
        // Offline, the connectivity check fails and the menu shows the isConected message instead
        // of the grid.
        waitUntil("the connection dialog") { shownDialog()?.let { message(it) } == app.getString(R.string.isConected) }
        val dialog = shownDialog() as androidx.appcompat.app.AlertDialog

        // The positive button retries the check; while still offline, a new dialog instance
        // appears and the grid stays empty.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the dialog again") { shownDialog().let { it != null && it !== dialog } }
        assertEquals(null, grid(activity).adapter)

        server!!.use {
            // Pointing the check at the server makes the next retry succeed; leaving the use block
            // closes the server.
            System.setProperty("koscian.internetCheck", "${it.url}/")
            (shownDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil("the grid once online") { grid(activity).adapter != null }
        }
        // Cleared because use has already closed the server.
        server = null

        goOffline()
        // A second start while offline builds the grid from the routes the first start saved, here
        // with Polski first.
        val offline = startMenuWithGrid()
        assertEquals(listOf("Polski", "English", "Audiodeskrypcja"), rows(offline).map { it.first })
    }

    @Test
    fun contrastButtonFlipsTheFlagAndTheScreensRestyle() {
        val activity = startMenuWithGrid()
        activity.findViewById<Button>(R.id.contrastBtn).performClick()
        // The button only stores the flag and restarts the menu; the new look appears in the
        // activity started next.
        assertTrue(preferences.getBoolean("contrast_version_app"))
        assertEquals(SlideUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The restarted menu applies the contrast colours, and its button now offers to turn
        // contrast off.
        val restarted = startMenuWithGrid()
        val black = app.getColor(R.color.ContrastBackground)
        assertEquals(black, (restarted.findViewById<LinearLayout>(R.id.background).background as ColorDrawable).color)
        assertEquals(app.getString(R.string.kontrast_button_off), restarted.findViewById<Button>(R.id.contrastBtn).text.toString())
        // No push choice is stored yet, so this first tap shows the push dialog, which also takes
        // a contrast colour.
        tapFlag(restarted, "Polski")
        val notification = shownDialog()!!.findViewById<LinearLayout>(R.id.dialogBackgroungNotification)
        assertEquals(app.getColor(R.color.ContrastBackground500), (notification.background as ColorDrawable).color)

        // InformationActivity reads the same stored flag.
        val info = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
        assertEquals(app.getColor(R.color.ContrastBackground600), (info.findViewById<android.view.View>(R.id.drawer_layout).background as ColorDrawable).color)

        restarted.findViewById<Button>(R.id.contrastBtn).performClick()
        // A second click stores the flag as false again.
        assertFalse(preferences.getBoolean("contrast_version_app"))
    }

    @Test
    fun informationShowsTheVersionAndReturnsToTheMenuWithTheSavedLanguage() {
        // Starting with "en" stores that language, which InformationActivity sends back to the
        // menu.
        startMenu("en")
        val info = Robolectric.buildActivity(InformationActivity::class.java).setup().get()
        assertEquals("1.0", info.findViewById<TextView>(R.id.version).text.toString())

        // Both the menu entry and the back key start SlideUpActivity with the stored language as
        // the lang extra.
        info.findViewById<android.view.View>(R.id.rl_menu).performClick()
        assertEquals("en", shadowOf(info).nextStartedActivity.getStringExtra("lang"))
        info.onBackPressed()
        val back = shadowOf(info).nextStartedActivity
        assertEquals(SlideUpActivity::class.java.name, back.component!!.className)
        assertEquals("en", back.getStringExtra("lang"))
    }

    @Test
    fun firstTapAsksForPushAndYesStoresTheDeviceToken() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        // With no push choice stored, the first tap on any language asks about push notifications
        // before the route.
        val activity = startMenuWithGrid()
        tapFlag(activity, "Polski")
        val dialog = shownDialog()!!
        assertEquals(app.getString(R.string.notification_dialog_title), dialog.findViewById<TextView>(R.id.titleNotificationDialog).text.toString())

        dialog.findViewById<Button>(R.id.positive_button).performClick()
        // The token reaches the database file asynchronously, so the test waits for a push key to
        // appear.
        waitUntil("the token written") { database.readText().contains("\"push\"") }
        val token = FirebaseInstanceId.getInstance().token.toString()
        // The token is stored under push, keyed by itself and holding itself as id.
        assertTrue(database.readText().contains("\"push\":{\"$token\":{\"id\":\"$token\"}}"))
        assertTrue(preferences.getBoolean("enable_push_notification"))
    }

    @Test
    fun refusingPushIsStoredAndTheNextTapAsksForTheRoute() {
        val activity = startMenuWithGrid()
        tapFlag(activity, "English")
        shownDialog()!!.findViewById<Button>(R.id.negative_button).performClick()
        // has checks that the key exists, so a refusal is stored rather than left unset.
        assertTrue(preferences.has("enable_push_notification"))
        assertFalse(preferences.getBoolean("enable_push_notification"))

        // With the choice stored, the same tap now leads to the route dialog, whose message ends
        // with the route's name and a question mark. The route's folder becomes the content
        // folder.
        tapFlag(activity, "English")
        assertEquals("${app.getString(R.string.select_lang_alert)} English ?", waitForRouteDialog().findViewById<TextView>(R.id.massage).text.toString())
        assertEquals("Content-1-en", preferences.getString("contentFolder"))
    }

    @Test
    fun routeOpensDownloadUpdateOrTheTourByTheStoredVersion() {
        // A stored push choice makes each tap go straight to the route dialog.
        preferences.putBoolean("enable_push_notification", false)
        // Polski's database version is 2. No stored version opens DownloadActivity; a stored 1 is
        // older and opens UpdateActivity; a stored 2 matches and opens the tour. Preferences
        // persist between rounds, so each round's value replaces the last one.
        for ((stored, expected) in listOf(null to DownloadActivity::class.java, 1 to UpdateActivity::class.java, 2 to MainActivity::class.java)) {
            stored?.let { preferences.putInt("Content-1-pl", it) }
            val activity = startMenuWithGrid()
            tapFlag(activity, "Polski")
            waitForRouteDialog().findViewById<Button>(R.id.positive_button).performClick()

            val next = shadowOf(activity).nextStartedActivity
            assertEquals(expected.name, next.component!!.className)
            // 1 is Polski's id in the database.
            assertEquals(1, preferences.getInt("userRoute"))
            if (expected != MainActivity::class.java) {
                // Download and update both receive the route's folder, link and database version,
                // with the version as a string.
                assertEquals(listOf("Content-1-pl", "l1", "2"), listOf(next.getStringExtra("folder"), next.getStringExtra("link"), next.getStringExtra("version")))
            }
        }
    }

    @Test
    fun audiodescriptionAlsoShowsTheBluetoothDialog() {
        preferences.putBoolean("enable_push_notification", false)
        val activity = startMenuWithGrid()
        // Tapping the audio description route shows a dialog titled with the isBluetooth string.
        tapFlag(activity, "Audiodeskrypcja")
        waitUntil("the bluetooth dialog") { shownDialog()?.findViewById<TextView>(R.id.title_bluetooth) != null }
        assertEquals(app.getString(R.string.isBluetooth), shownDialog()!!.findViewById<TextView>(R.id.title_bluetooth).text.toString())
    }

    @Test
    fun offlineOnlyADownloadedRouteOpens() {
        preferences.putBoolean("enable_push_notification", false)
        val activity = startMenuWithGrid()
        // The connection is dropped only after the grid is shown, so the grid comes from the
        // online start.
        goOffline()
        // A folder named after a route's content folder counts as downloaded: English has one,
        // Polski does not.
        File(app.getExternalFilesDir(null), "Content-1-en").mkdirs()

        // English is downloaded, so it still gets the route dialog while offline.
        tapFlag(activity, "English")
        val dialog = waitForRouteDialog()
        dialog.dismiss()

        tapFlag(activity, "Polski")
        // Polski has no folder, so a different dialog appears, carrying the dont_internet_and_data
        // message.
        waitUntil("the offline alert") { shownDialog().let { it != null && it !== dialog && it.findViewById<TextView>(android.R.id.message) != null } }
        assertEquals(app.getString(R.string.dont_internet_and_data), message(shownDialog()!!))
        assertNotSame(dialog, shownDialog())
    }

    @Test
    fun aCancelledPermissionRequestIsReportedAsDenied() {
        val activity = startMenu()
        // The system's part: a request cut short answers with no results.
        activity.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
        assertEquals("Permissions denied.", ShadowToast.getTextOfLatestToast())
    }
}
