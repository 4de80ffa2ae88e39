// SKELETON - to be replaced by the in-memory Realtime Database replacement.
package com.google.firebase.database

class FirebaseDatabase {
    val reference: DatabaseReference get() = DatabaseReference("")
    fun getReference(path: String): DatabaseReference = DatabaseReference(path)
    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance(): FirebaseDatabase = instance
    }
}

open class Query(val path: String) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener
}

class DatabaseReference(path: String) : Query(path) {
    fun child(pathString: String): DatabaseReference = DatabaseReference("$path/$pathString")
    fun setValue(value: Any?) {}
    fun updateChildren(update: Map<String, Any?>) {}
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot(val value: Any?)

class DatabaseError(val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}

class DatabaseException(message: String) : RuntimeException(message)
