// Stand-in for the Firebase Realtime Database (not served here): a JSON tree read from and written
// back to the file that the system property "firebase.database.file" names (by default
// database.json in the app's files folder). Values are mapped with Gson; listeners are called on the
// main thread when added and again after each write under their path.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

import com.google.firebase.FirebaseApp
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.io.IOException

/**
 * Keeps the whole tree as JSON in one local file and calls its listeners on the main thread,
 * whereas the real Firebase Realtime Database syncs with a server and applies security rules,
 * neither of which this stub does.
 */
class FirebaseDatabase private constructor(private val file: File) {

    private var root: JsonElement? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val mainThread = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    internal fun addListener(path: List<String>, listener: ValueEventListener) {
        listeners.add(path to listener)
        deliver(path, listener)
    }

    internal fun write(path: List<String>, value: JsonElement) {
        // A write to the root path is dropped here, unlike the real library, where setting a value
        // at the root replaces the whole database.
        if (path.isEmpty()) return
        val tree = read() as? JsonObject ?: JsonObject()
        var node = tree
        for (key in path.dropLast(1)) {
            node = node.get(key) as? JsonObject ?: JsonObject().also { node.add(key, it) }
        }
        node.add(path.last(), value)
        root = tree
        file.parentFile?.mkdirs()
        file.writeText(tree.toString())
        for ((listenerPath, listener) in listeners.toList()) {
            if (isPrefix(listenerPath, path) || isPrefix(path, listenerPath)) deliver(listenerPath, listener)
        }
    }

    private fun deliver(path: List<String>, listener: ValueEventListener) {
        mainThread.post {
            try {
                listener.onDataChange(DataSnapshot(path.lastOrNull(), nodeAt(path)))
            } catch (e: IOException) {
                listener.onCancelled(DatabaseError(e.toString()))
            }
        }
    }

    private fun nodeAt(path: List<String>): JsonElement {
        var node: JsonElement? = read()
        for (key in path) node = (node as? JsonObject)?.get(key)
        return node ?: JsonNull.INSTANCE
    }

    private fun read(): JsonElement {
        if (root == null) root = if (file.isFile) JsonParser.parseString(file.readText()) else JsonObject()
        return root!!
    }

    private fun isPrefix(prefix: List<String>, path: List<String>) =
        prefix.size <= path.size && path.subList(0, prefix.size) == prefix

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(): FirebaseDatabase {
            val path = System.getProperty("firebase.database.file")
                ?: File(FirebaseApp.getInstance().applicationContext.filesDir, "database.json").path
            return instances.getOrPut(path) { FirebaseDatabase(File(path)) }
        }

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }
    }
}
