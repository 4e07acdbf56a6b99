// Part of the Realtime Database stand-in (see FirebaseDatabase.kt): one node of the JSON tree.
package com.google.firebase.database

import com.google.gson.Gson
import com.google.gson.JsonElement

class DataSnapshot internal constructor(val key: String?, private val node: JsonElement) {

    fun exists(): Boolean = !node.isJsonNull

    /** Object members in their stored order; array items keyed by their index. */
    val children: Iterable<DataSnapshot>
        get() = when {
            node.isJsonObject -> node.asJsonObject.entrySet().map { DataSnapshot(it.key, it.value) }
            node.isJsonArray -> node.asJsonArray.mapIndexed { i, item -> DataSnapshot(i.toString(), item) }
            else -> emptyList()
        }

    fun <T> getValue(valueType: Class<T>): T? = if (exists()) Gson().fromJson(node, valueType) else null
}
