// Stand-in for Cloud Firestore: a small working replacement of the document store, kept in memory for
// the process. FirebaseFirestore.documents holds each written document by its path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestore private constructor() {
    fun collection(path: String) = CollectionReference(path)

    companion object {
        /** Every stored document by its path, e.g. "users/<uid>/offers/<id>". */
        val documents: MutableMap<String, Map<String, Any?>> = ConcurrentHashMap()
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore { FirebaseApp.getInstance(); return instance }
    }
}

class CollectionReference internal constructor(val path: String) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(val path: String) {
    fun collection(name: String) = CollectionReference("$path/$name")

    /** Replaces the document; FieldValue.serverTimestamp() values, also in nested maps and lists, become the write time. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val millis = System.currentTimeMillis()
        val now = Timestamp(millis / 1000, (millis % 1000 * 1_000_000).toInt())
        fun resolve(value: Any?): Any? = when (value) {
            is FieldValue -> now
            is Map<*, *> -> value.mapValues { resolve(it.value) }
            is List<*> -> value.map(::resolve)
            else -> value
        }
        @Suppress("UNCHECKED_CAST")
        FirebaseFirestore.documents[path] = resolve(data) as Map<String, Any?>
        return Tasks.forResult(null)
    }
}

class FieldValue private constructor() {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue()
        @JvmStatic fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP
    }
}
