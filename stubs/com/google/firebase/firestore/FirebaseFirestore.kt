// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, neither served nor reachable
// here): an in-memory document store, one per FirebaseApp and database, with only the members that
// the project calls. Documents hold the models' fields; listeners hear every write at once; while the
// network is disabled, write tasks wait until it is enabled again and transactions fail.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.UUID

/**
 * Keeps documents in memory for each app and database. Every write goes through apply, which
 * updates the maps and reruns the query of each listener on a touched collection. While the
 * network is disabled, apply holds back the returned task until enableNetwork completes it.
 */
class FirebaseFirestoreException(message: String) : Exception(message)

enum class Source { DEFAULT, CACHE }

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistence = true
        fun setPersistenceEnabled(enabled: Boolean) = apply { persistence = enabled }
        fun build() = FirebaseFirestoreSettings(persistence)
    }
}

fun interface ListenerRegistration {
    fun remove()
}

internal class Write(val path: String, val id: String, val data: Map<String, Any?>?)

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<Pair<Query, (QuerySnapshot?, FirebaseFirestoreException?) -> Unit>>()
    private val waitingForNetwork = mutableListOf<TaskCompletionSource<Void>>()
    private var networkEnabled = true

    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    @Synchronized
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> {
        if (!networkEnabled) return Tasks.forException(FirebaseFirestoreException("Transactions need the network, which is disabled."))
        val transaction = Transaction(this)
        // Runs the function once, on the calling thread, whereas Firestore may run it again when a
        // transaction conflicts.
        val result = try {
            function(transaction)
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        apply(transaction.writes)
        return Tasks.forResult(result)
    }

    @Synchronized
    fun disableNetwork(): Task<Void> {
        networkEnabled = false
        return Tasks.forResult(null)
    }

    @Synchronized
    fun enableNetwork(): Task<Void> {
        networkEnabled = true
        waitingForNetwork.forEach { it.setResult(null) }
        waitingForNetwork.clear()
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun document(path: String, id: String): Map<String, Any?>? = collections[path]?.get(id)

    @Synchronized
    internal fun documents(path: String): List<Map<String, Any?>> = collections[path]?.values?.toList() ?: emptyList()

    /** Applies the writes together, tells the listeners of the collections they touch, and acknowledges them once online. */
    @Synchronized
    internal fun apply(writes: List<Write>): Task<Void> {
        for (write in writes) {
            val docs = collections.getOrPut(write.path) { LinkedHashMap() }
            if (write.data == null) docs.remove(write.id) else docs[write.id] = write.data
        }
        val touched = writes.map { it.path }.toSet()
        // Listeners are called synchronously, inside the write and under the lock, whereas
        // Firestore delivers snapshots asynchronously, by default on the main thread.
        listeners.filter { it.first.path in touched }.forEach { (query, listener) -> listener(query.run(), null) }
        if (networkEnabled) return Tasks.forResult(null)
        return TaskCompletionSource<Void>().also { waitingForNetwork += it }.task
    }

    @Synchronized
    internal fun listen(query: Query, listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration {
        val entry = query to listener
        listeners += entry
        listener(query.run(), null)
        return ListenerRegistration { synchronized(this) { listeners.remove(entry) } }
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, HashMap<String, FirebaseFirestore>>()

        @JvmStatic
        fun getInstance(app: FirebaseApp, database: String): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(app) { HashMap() }.getOrPut(database) { FirebaseFirestore() }
        }

        /** A model's fields as a document, or a map's entries. */
        internal fun toData(value: Any): Map<String, Any?> =
            if (value is Map<*, *>) value.entries.associate { it.key.toString() to it.value }
            else value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
                .associate { it.isAccessible = true; it.name to it.get(value) }

        /** Builds a model back through its no-argument constructor, field by field. */
        internal fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
            // Reads and sets every non-static declared field, private ones included, and ignores
            // getters, setters and annotations, unlike Firestore's class mapping.
            val obj = type.getDeclaredConstructor().newInstance()
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || !data.containsKey(field.name)) continue
                val value = data[field.name]
                field.isAccessible = true
                field.set(obj, if (value is Number) when (field.type) {
                    Double::class.javaPrimitiveType -> value.toDouble()
                    Float::class.javaPrimitiveType -> value.toFloat()
                    Long::class.javaPrimitiveType -> value.toLong()
                    Int::class.javaPrimitiveType -> value.toInt()
                    else -> value
                } else value)
            }
            return obj
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction) = Query(firestore, path, filters, field to direction)

    fun whereEqualTo(field: String, value: Any?) = Query(firestore, path, filters + (field to value), order)

    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) = firestore.listen(this, listener)

    internal fun run(): QuerySnapshot {
        var docs = firestore.documents(path).filter { doc -> filters.all { (field, value) -> doc[field] == value } }
        if (order != null) {
            // Documents that lack the field sort first here, whereas Firestore leaves them out of
            // an ordered query.
            docs = docs.sortedWith(compareBy { it[order.first] as? Comparable<*> })
            if (order.second == Direction.DESCENDING) docs = docs.reversed()
        }
        return QuerySnapshot(docs)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document() = DocumentReference(firestore, path, UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(firestore, path, id)
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String, val id: String) {
    fun set(data: Any): Task<Void> = firestore.apply(listOf(Write(path, id, FirebaseFirestore.toData(data))))

    fun update(field: String, value: Any?): Task<Void> = try {
        firestore.apply(listOf(updated(mapOf(field to value))))
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    fun delete(): Task<Void> = firestore.apply(listOf(Write(path, id, null)))

    /** The whole store is local, so every source reads the same documents. */
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot() = DocumentSnapshot(firestore.document(path, id))

    internal fun updated(fields: Map<String, Any?>): Write {
        val current = firestore.document(path, id) ?: throw FirebaseFirestoreException("No document to update: $path/$id")
        return Write(path, id, current + fields)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun getDouble(field: String) = (data?.get(field) as? Number)?.toDouble()

    fun <T> toObject(type: Class<T>): T? = data?.let { FirebaseFirestore.toObject(it, type) }
}

class QuerySnapshot internal constructor(private val docs: List<Map<String, Any?>>) {
    fun <T> toObjects(type: Class<T>): List<T> = docs.map { FirebaseFirestore.toObject(it, type) }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Any) = apply { writes += Write(ref.path, ref.id, FirebaseFirestore.toData(data)) }

    fun commit(): Task<Void> = firestore.apply(writes.toList())
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun get(ref: DocumentReference) = ref.snapshot()

    fun set(ref: DocumentReference, data: Any) = apply { writes += Write(ref.path, ref.id, FirebaseFirestore.toData(data)) }

    fun update(ref: DocumentReference, fields: Map<String, Any?>) = apply { writes += ref.updated(fields) }
}
