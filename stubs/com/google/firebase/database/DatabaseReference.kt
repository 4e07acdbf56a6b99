// Part of the Realtime Database stand-in (see FirebaseDatabase.kt): a path in the JSON tree.
package com.google.firebase.database

import com.google.gson.Gson

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val path: List<String>) {

    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.addListener(path, listener)
        return listener
    }

    fun setValue(value: Any?) = database.write(path, Gson().toJsonTree(value))
}
