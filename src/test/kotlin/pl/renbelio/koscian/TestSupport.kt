package pl.renbelio.koscian

import android.app.Dialog
import android.os.Looper

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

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
