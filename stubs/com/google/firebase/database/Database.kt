// Replacement for the Firebase Realtime Database (a server, not reachable here): one in-memory tree
// per process with value listeners. It starts from the JSON tree in the file named by the system
// property firebase.database.file, or empty when that is unset or empty. Only the members the app
// calls are here.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File
import java.lang.reflect.Modifier
import java.util.TreeMap

/**
 * The process's one database. The tree holds maps, lists, strings, booleans, Longs and Doubles.
 */
class FirebaseDatabase private constructor() {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    /** The root of the tree. */
    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    /** A copy of the value at [path], maps as HashMap and lists as ArrayList; null when absent. */
    @Synchronized
    internal fun read(path: List<String>): Any? {
        var node = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        return copy(node)
    }

    /** Writes each value at its path (null removes it), then tells the listeners concerned. */
    internal fun write(updates: Map<List<String>, Any?>) {
        val called: List<Pair<List<String>, ValueEventListener>>
        synchronized(this) {
            updates.forEach { (path, value) -> root = put(root, path, toTree(value)) }
            called = listeners.filter { (path, _) -> updates.keys.any { related(it, path) } }
        }
        called.forEach { (path, listener) -> deliver(path, listener) }
    }

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        synchronized(this) { listeners.add(path to listener) }
        deliver(path, listener)
    }

    /** Calls the listener with the node's value on the main thread, at once when already on it. */
    private fun deliver(path: List<String>, listener: ValueEventListener) {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) listener.onDataChange(DataSnapshot(read(path)))
        else Handler(main).post { listener.onDataChange(DataSnapshot(read(path))) }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = TreeMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k.toString()] = v }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    companion object {
        /** Names the JSON file the tree starts from. */
        const val FILE_PROPERTY = "firebase.database.file"
        private var instance: FirebaseDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseDatabase =
            instance ?: reset(System.getProperty(FILE_PROPERTY)?.takeIf { it.isNotEmpty() }?.let { File(it).readText() })

        /** Drops the tree and its listeners, then starts from [json] when given (also a test hook). */
        @JvmStatic
        @Synchronized
        fun reset(json: String? = null): FirebaseDatabase =
            FirebaseDatabase().also { db -> json?.let { db.root = toTree(Gson().fromJson(it, Any::class.java)) }; instance = db }

        internal fun split(path: String) = path.split("/").filter { it.isNotEmpty() }

        private fun related(a: List<String>, b: List<String>) =
            a.size <= b.size && b.subList(0, a.size) == a || b.size <= a.size && a.subList(0, b.size) == b

        private fun copy(node: Any?): Any? = when (node) {
            is Map<*, *> -> HashMap<String, Any?>().also { m -> node.forEach { (k, v) -> m[k.toString()] = copy(v) } }
            is List<*> -> ArrayList(node.map { copy(it) })
            else -> node
        }

        /** Turns a written value into tree form as Firebase stores it; empty values store nothing. */
        internal fun toTree(value: Any?): Any? = when (value) {
            null, is String, is Boolean -> value
            is Long, is Int, is Short, is Byte -> value.toLong()
            is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 9.0e15) it.toLong() else it }
            is Map<*, *> -> TreeMap<String, Any?>().apply {
                value.forEach { (k, v) -> toTree(v)?.let { put(k.toString(), it) } }
            }.ifEmpty { null }
            is Collection<*> -> value.map { toTree(it) }.ifEmpty { null }
            is Array<*> -> toTree(value.toList())
            is Enum<*> -> value.name
            else -> toTree(properties(value))
        }

        /** An object's public fields and getters (getX, isX for booleans) by property name. */
        private fun properties(obj: Any): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            obj.javaClass.fields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
                .forEach { map[it.name] = it.get(obj) }
            obj.javaClass.methods.filter {
                it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java && !it.isSynthetic
            }.forEach { m ->
                val name = when {
                    m.name.length > 3 && m.name.startsWith("get") -> m.name.substring(3)
                    m.name.length > 2 && m.name.startsWith("is") && m.returnType == Boolean::class.javaPrimitiveType -> m.name.substring(2)
                    else -> return@forEach
                }
                map[name.replaceFirstChar { it.lowercaseChar() }] = m.invoke(obj)
            }
            return map
        }
    }
}

/** A node's location; writes and listeners go through it. */
open class Query internal constructor(internal val db: FirebaseDatabase, internal val path: List<String>) {
    /** Calls the listener now with the node's value and again after each write at, above or under it. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(path, it) }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path) {
    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + FirebaseDatabase.split(pathString))

    fun setValue(value: Any?) = db.write(mapOf(path to value))

    /** Sets each key (a relative path) to its value in one write. */
    fun updateChildren(update: Map<String, Any?>) = db.write(update.mapKeys { path + FirebaseDatabase.split(it.key) })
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
