// Part of the Realtime Database stand-in (see FirebaseDatabase.kt): why a read failed.
package com.google.firebase.database

class DatabaseError(val message: String)
