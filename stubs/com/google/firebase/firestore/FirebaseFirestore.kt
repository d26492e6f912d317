// Stand-in for Cloud Firestore's Android client (com.google.firebase.firestore), which no
// reachable registry serves: an in-memory document store with the members this app calls.
// Documents are maps of fields kept by path ("orgs/{uid}/devices/{id}"); set (the seeding member)
// writes one, update changes one field (a dotted path reaches into maps) and fails on a missing
// document. Snapshot listeners hear the state once when added and again after each write to what
// they watch, on the main looper as with the real client; toObject maps fields through Gson.
// Writes apply at once, so no snapshot ever has pending writes.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.gson.Gson

@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties

class FirebaseFirestoreException(message: String) : Exception(message)

enum class MetadataChanges { EXCLUDE, INCLUDE }

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

abstract class FieldValue {
    private object Delete : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete
    }
}

class SnapshotMetadata internal constructor() {
    fun hasPendingWrites(): Boolean = false
}

open class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    val metadata = SnapshotMetadata()

    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { gson.fromJson(gson.toJsonTree(it), valueType) }

    private companion object {
        val gson = Gson()
    }
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> by documents

open class Query internal constructor(
        internal val store: FirebaseFirestore,
        internal val path: String,
        private val filters: List<Pair<String, Any?>>) {

    fun whereEqualTo(field: String, value: Any?): Query = Query(store, path, filters + (field to value))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
            store.listen({ it.substringBeforeLast('/') == path }, ::snapshot, listener)

    private fun snapshot() = QuerySnapshot(store.documentsIn(path)
            .filter { (_, fields) -> filters.all { (field, value) -> fields[field] == value } }
            .map { (documentPath, fields) -> QueryDocumentSnapshot(documentPath.substringAfterLast('/'), fields) })
}

class CollectionReference internal constructor(store: FirebaseFirestore, path: String) : Query(store, path, emptyList()) {
    fun document(id: String) = DocumentReference(store, "$path/$id")
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, private val path: String) {

    fun collection(name: String) = CollectionReference(store, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Task.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void?> {
        store.write(path) { data }
        return Task.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void?> {
        val written = store.write(path) { fields -> fields?.let { withField(it, field.split('.'), value) } }
        return if (written) Task.forResult(null)
        else Task.forException(FirebaseFirestoreException("No document to update: $path"))
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
            addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
            store.listen({ it == path }, ::snapshot, listener)

    private fun snapshot() = DocumentSnapshot(path.substringAfterLast('/'), store.document(path))

    private fun withField(fields: Map<String, Any?>, names: List<String>, value: Any?): Map<String, Any?> {
        val name = names.first()
        val result = LinkedHashMap(fields)
        when {
            names.size > 1 -> result[name] = withField(fields[name] as? Map<String, Any?> ?: emptyMap(), names.drop(1), value)
            value is FieldValue -> result.remove(name)
            else -> result[name] = value
        }
        return result
    }
}

class FirebaseFirestore private constructor() {

    private class Watch<T>(val affects: (String) -> Boolean, val snapshot: () -> T, val listener: EventListener<T>)

    private val documents = HashMap<String, Map<String, Any?>>()
    private val watches = mutableListOf<Watch<*>>()

    fun collection(path: String) = CollectionReference(this, path)

    @Synchronized
    internal fun document(path: String): Map<String, Any?>? = documents[path]

    @Synchronized
    internal fun documentsIn(collection: String) = documents.filterKeys { it.substringBeforeLast('/') == collection }

    /** Replaces the document at [path] with what [change] makes of its fields; false when that is null. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Boolean {
        val deliveries = synchronized(this) {
            documents[path] = change(documents[path]) ?: return false
            watches.filter { it.affects(path) }.map { deliveryOf(it) }
        }
        deliveries.forEach { post(it) }
        return true
    }

    internal fun <T> listen(affects: (String) -> Boolean, snapshot: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watch = Watch(affects, snapshot, listener)
        val delivery = synchronized(this) {
            watches.add(watch)
            deliveryOf(watch)
        }
        post(delivery)
        return ListenerRegistration { synchronized(this) { watches.remove(watch) } }
    }

    /** Takes the snapshot now and hands it over on the main looper, unless the listener is removed by then. */
    private fun <T> deliveryOf(watch: Watch<T>): () -> Unit {
        val value = watch.snapshot()
        return { if (synchronized(this) { watch in watches }) watch.listener.onEvent(value, null) }
    }

    private fun post(delivery: () -> Unit) = Handler(Looper.getMainLooper()).post(delivery)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}
