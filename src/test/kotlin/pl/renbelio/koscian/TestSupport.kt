package pl.renbelio.koscian

import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import pl.renbelio.koscian.Models.Track
import pl.renbelio.koscian.Preferences.Preferences
import pl.renbelio.koscian.Utils.MediaService
import pl.renbelio.koscian.fragment.DetailsTrackFragment

/** A tour database for the database stand-in: three routes, the first with two tracks. */
const val DATABASE = """{"app_koscian": {
  "language": {
    "0": {"id": 1, "index": "pl", "name": "Polski", "folder": "Content-1-pl", "link": "l1", "version": 2},
    "1": {"id": 2, "index": "en", "name": "English", "folder": "Content-1-en", "link": "l2", "version": 1},
    "2": {"id": 3, "index": "ad", "name": "Audiodeskrypcja", "folder": "Content-1-ad", "link": "l3", "version": 1}},
  "points": {
    "1": {"0": {"id": 0, "name": "Rynek", "description": "Ratusz", "latitude": 52.0870, "longtitude": 16.6407, "radius": 30,
                "correct": 1, "puzzle": "Ile wież?", "answerA": "Dwie", "answerB": "Jedna", "answerC": "Trzy", "adlink": "https://model.example/3d", "augmentedreality": true},
          "1": {"id": 1, "name": "Fara", "description": " ", "latitude": 52.0880, "longtitude": 16.6407, "radius": 30,
                "correct": 0, "puzzle": "Rok?", "answerA": "1300", "answerB": "1400", "answerC": "1500", "adlink": "", "augmentedreality": false}},
    "2": {"0": {"id": 0, "name": "Square", "description": "", "latitude": 52.0870, "longtitude": 16.6407, "radius": 30, "correct": -1, "adlink": ""}},
    "3": {"0": {"id": 0, "name": "Audio", "description": "", "latitude": 52.0870, "longtitude": 16.6407, "radius": 30, "correct": -1, "adlink": ""}}}}}"""

/** Points the database stand-in at a new file holding [json]. */
fun useDatabase(json: String = DATABASE): File {
    val file = File.createTempFile("database", ".json")
    file.deleteOnExit()
    file.writeText(json)
    System.setProperty("firebase.database.file", file.path)
    return file
}

/**
 * A local stand-in for the content server and the connectivity check: "/" answers 200, [files]
 * are served by path.
 */
class LocalServer : AutoCloseable {
    val files = HashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path] ?: if (exchange.requestURI.path == "/") ByteArray(0) else null
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        // As on Android, whose VM Retrofit knows by this name, its callbacks come on the main thread.
        System.setProperty("java.vm.name", "Dalvik")
        System.setProperty("koscian.internetCheck", "$url/")
        System.setProperty("koscian.server", url)
    }

    override fun close() = server.stop(0)
}

/** Points the connectivity check at a port where nothing listens. */
fun goOffline() {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("koscian.internetCheck", "http://127.0.0.1:$port/")
}

/** Runs the main looper, as Android would, until [condition] holds; background tasks run meanwhile. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** The newest dialog shown, when it is still showing. */
fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The test tour's tracks: 0 and 1 enabled, 2 disabled; 0 has a 3D model and is an AR point. */
fun tourTracks(): List<Track> = listOf(
    Triple(0, "Rynek", 52.0870), Triple(1, "Fara", 52.0880), Triple(2, "Zamek", 52.0890)
).map { (id, name, latitude) ->
    Track().apply {
        this.id = id
        this.name = name
        this.latitude = latitude
        longtitude = 16.6407
        radius = 30
        description = if (id == 0) "Ratusz" else " "
        adlink = if (id == 0) "https://model.example/3d" else ""
        correct = if (id == 2) -1 else 1 - id
        puzzle = "Pytanie $id"
        answerA = "A$id"; answerB = "B$id"; answerC = "C$id"
        augmentedreality = id != 1
        isEnabled = id != 2
    }
}

/**
 * Starts MainActivity as the menu does, with route 1 chosen and stored, and its tour in the app's
 * external files: an mp3 per track (00 lasts 60 s, 01 90 s, 02 30 s, as the host's media decoder
 * is told) and two photos of track 00. Binding MediaService is the system's part, so this does it.
 */
fun startTour(): Pair<MainActivity, MediaService> {
    val app = RuntimeEnvironment.getApplication()
    val preferences = Preferences(app)
    preferences.putInt("userRoute", 1)
    preferences.putMap("1_route", tourTracks())
    preferences.putString("contentFolder", "Content-1-pl")
    // The menu sets the shared flag from the stored one before any tour starts.
    contrast = preferences.getBoolean("contrast_version_app")
    val content = File(app.getExternalFilesDir(null), "Content-1-pl/Content")
    for ((name, duration) in listOf("00" to 60_000, "01" to 90_000, "02" to 30_000)) {
        val track = File(content, "Tracks/$name.mp3")
        track.parentFile!!.mkdirs()
        track.writeText("mp3")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.absolutePath), ShadowMediaPlayer.MediaInfo(duration, 0))
    }
    for (photo in listOf("00", "01")) File(content, "Pictures/00/$photo.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }

    val service = Robolectric.buildService(MediaService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService::class.java), service.onBind(Intent()))
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitUntil("the media service") { activity.mediaService != null }
    return activity to service
}

fun details(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.details) as DetailsTrackFragment

fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

/** Lets [millis] of the main looper's time pass. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
