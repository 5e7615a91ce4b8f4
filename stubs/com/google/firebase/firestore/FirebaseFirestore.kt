// Stand-in for Cloud Firestore (its server can't be had here): a small in-memory document store
// with the members the app calls. Documents live by collection and id; whole numbers are kept as
// Long, as Firestore does; queries filter and order; snapshot listeners, until removed, get the
// current data at once and again after every write that changes their result; transactions apply
// as one; toObject fills a no-arg class through its setters. Callbacks come on the main looper,
// as Firestore's do.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, MutableMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<Watch>()
    private val mainThread = Handler(Looper.getMainLooper())

    /** A snapshot listener with the signature of the result it was last given. */
    private class Watch(val read: () -> Any, val signature: (Any) -> Any?, val deliver: (Any) -> Unit) {
        var last: Any? = null
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /**
     * Here the function runs once, straight away on the calling thread, and the returned Task is
     * already complete; Firestore runs it off the main thread and may retry it.
     */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> =
        try {
            Tasks.forResult(synchronized(this) {
                val transaction = Transaction()
                val result = function.apply(transaction)
                transaction.writes.forEach { it() }
                listeners.forEach { notify(it) }
                result
            })
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    /** Drops every document and listener. */
    @Synchronized
    fun clearPersistence(): Task<Void> {
        // Here it empties the whole store and its listeners at any time, whereas Firestore clears
        // only the local cache and fails while the instance is running.
        collections.clear()
        listeners.clear()
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun read(collection: String, id: String): Map<String, Any?>? = collections[collection]?.get(id)

    @Synchronized
    internal fun readAll(collection: String): List<Pair<String, Map<String, Any?>>> =
        collections[collection].orEmpty().toSortedMap().map { it.key to it.value }

    /** Writes one document (null deletes it); listeners hear of it unless a transaction is still writing. */
    @Synchronized
    internal fun write(collection: String, id: String, data: Map<String, Any?>?, inTransaction: Boolean = false) {
        val documents = collections.getOrPut(collection) { mutableMapOf() }
        if (data == null) documents.remove(id) else documents[id] = data.mapValues { normalize(it.value) }
        if (!inTransaction) listeners.forEach { notify(it) }
    }

    /** Nothing reaches a listener once it is removed, not even a snapshot already on its way. */
    @Synchronized
    internal fun listen(read: () -> Any, signature: (Any) -> Any?, deliver: (Any) -> Unit): ListenerRegistration {
        val watch = Watch(read, signature, deliver)
        val current = read()
        watch.last = signature(current)
        listeners.add(watch)
        mainThread.post { if (listening(watch)) deliver(current) }
        return ListenerRegistration { synchronized(this) { listeners.remove(watch) } }
    }

    @Synchronized
    private fun listening(watch: Watch) = watch in listeners

    private fun notify(watch: Watch) {
        val current = watch.read()
        val signature = watch.signature(current)
        if (signature != watch.last) {
            watch.last = signature
            mainThread.post { if (listening(watch)) watch.deliver(current) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Whole numbers become Long and server timestamps the time of the write, as Firestore stores them. */
        internal fun normalize(value: Any?): Any? = when (value) {
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            is Float -> value.toDouble()
            is FieldValue -> Date()
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
            is List<*> -> value.map { normalize(it) }
            else -> value
        }
    }
}

class FieldValue private constructor() {
    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = FieldValue()
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    /**
     * Only two codes exist here, whereas Firestore's Code has many more.
     */
    enum class Code { ABORTED, NOT_FOUND }
}

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val ordering: Pair<String, Direction>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = FirebaseFirestore.normalize(value)
        return Query(firestore, path, filters + { it.containsKey(field) && it[field] == wanted }, ordering)
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        Query(firestore, path, filters + { (compare(it[field], value) ?: -1) >= 0 }, ordering)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, path, filters + { it.containsKey(field) }, field to direction)

    /**
     * The Task comes back already complete here; Firestore's completes later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(
        { snapshot() },
        { (it as QuerySnapshot).documents.map { document -> document.id to document.data } },
        { listener.onEvent(it as QuerySnapshot, null) })

    private fun snapshot(): QuerySnapshot {
        var documents = firestore.readAll(path).filter { (_, data) -> filters.all { it(data) } }
        ordering?.let { (field, direction) ->
            val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b -> compare(a.second[field], b.second[field]) ?: 0 }
            documents = documents.sortedWith(if (direction == Direction.DESCENDING) comparator.reversed() else comparator)
        }
        return QuerySnapshot(documents.map { (id, data) -> QueryDocumentSnapshot(id, data) })
    }

    /** Numbers compare with numbers and strings with strings; other pairs don't compare. */
    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        else -> null
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /**
     * Ids here are 20 hex digits cut from a UUID, whereas Firestore's automatic ids use letters
     * and digits.
     */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)

    fun add(data: Any): Task<DocumentReference> = document().let { reference ->
        reference.set(data)
        Tasks.forResult(reference)
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String,
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    @Suppress("UNCHECKED_CAST")
    fun set(data: Any): Task<Void> {
        // Only a Map is accepted here and any other object fails the cast, whereas Firestore also
        // takes a plain object and maps its properties.
        write(data as Map<String, Any?>)
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?): Task<Void> = try {
        updated(field, value)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    fun delete(): Task<Void> {
        firestore.write(collection, id, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = firestore.listen(
        { snapshot() }, { (it as DocumentSnapshot).data ?: Unit }, { listener.onEvent(it as DocumentSnapshot, null) })

    internal fun snapshot() = DocumentSnapshot(id, firestore.read(collection, id))

    internal fun write(data: Map<String, Any?>, inTransaction: Boolean = false) = firestore.write(collection, id, data, inTransaction)

    internal fun updated(field: String, value: Any?, inTransaction: Boolean = false) {
        val data = firestore.read(collection, id) ?: throw FirebaseFirestoreException("No document to update: $collection/$id", FirebaseFirestoreException.Code.NOT_FOUND)
        // The field name is used here as one top-level key, whereas Firestore's update reads dots
        // as a path into nested maps.
        firestore.write(collection, id, data + (field to value), inTransaction)
    }
}

open class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun getString(field: String): String? = fields?.get(field) as String?

    fun getLong(field: String): Long? = (fields?.get(field) as Number?)?.toLong()

    /** A new valueType through its no-arg constructor, each field set through its setter. */
    open fun <T> toObject(valueType: Class<T>): T? {
        val values = fields ?: return null
        val target = valueType.getDeclaredConstructor().newInstance()
        for ((name, value) in values) {
            // Only setters are used here, whereas Firestore's mapper also fills public fields.
            val setter = valueType.methods.firstOrNull {
                it.name == "set" + name.replaceFirstChar { c -> c.uppercase() } && it.parameterCount == 1
            } ?: continue
            setter.invoke(target, when (setter.parameterTypes[0]) {
                Long::class.java, java.lang.Long::class.java -> (value as Number).toLong()
                Int::class.java, Integer::class.java -> (value as Number).toInt()
                Double::class.java, java.lang.Double::class.java -> (value as Number).toDouble()
                else -> value
            })
        }
        return target
    }
}

class QueryDocumentSnapshot internal constructor(id: String, fields: Map<String, Any?>) : DocumentSnapshot(id, fields) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(private val results: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = results

    val isEmpty: Boolean get() = results.isEmpty()

    override fun iterator() = results.iterator()
}

class Transaction internal constructor() {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<() -> Unit>()

    fun get(documentRef: DocumentReference): DocumentSnapshot = documentRef.snapshot()

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction {
        if (!documentRef.snapshot().exists()) throw FirebaseFirestoreException("No document to update: ${documentRef.id}", FirebaseFirestoreException.Code.NOT_FOUND)
        writes.add { documentRef.updated(field, value, inTransaction = true) }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun set(documentRef: DocumentReference, data: Any): Transaction {
        writes.add { documentRef.write(data as Map<String, Any?>, inTransaction = true) }
        return this
    }
}
