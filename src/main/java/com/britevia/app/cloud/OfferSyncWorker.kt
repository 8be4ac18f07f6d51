/*
 * Uploads offers queued in OfferStore to the verified user's Firestore offers collection, one
 * blocking write at a time on the worker thread. Each JSON payload becomes nested maps and lists
 * and is stamped with a server receive time. It is marked synced only after its write succeeds
 * within 30 seconds. No user or an unverified user ends the work as success. A user switch
 * mid-run, any exception or leftover pending entries ask WorkManager to retry.
 */
package com.britevia.app.cloud

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.britevia.app.data.OfferStore

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

class OfferSyncWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        Cloud.initialize(applicationContext)
        val user = Cloud.auth?.currentUser ?: return Result.success()
        if (!user.isEmailVerified) return Result.success()
        val uid = user.uid
        val store = OfferStore(applicationContext, uid)
        return try {
            store.pending().forEach { (id, payload) ->
                if (Cloud.uid != uid) return Result.retry()
                val fields = unpack(JSONObject(payload)) as MutableMap<String, Any?>
                fields["receivedAt"] = FieldValue.serverTimestamp()
                (fields["costs"] as? MutableMap<String, Any?>)?.let { costs ->
                    // Epoch milliseconds become a Firestore Timestamp.
                    (costs["quoteAt"] as? Number)?.toLong()?.let { costs["quoteAt"] = Timestamp(it / 1000, ((it % 1000) * 1_000_000).toInt()) }
                }
                // Writing with set to the store's id means a retried upload overwrites the same
                // document.
                Tasks.await(FirebaseFirestore.getInstance().collection("users").document(uid).collection("offers").document(id).set(fields), 30, TimeUnit.SECONDS)
                store.markSynced(id)
            }
            if (store.pending().isEmpty()) Result.success() else Result.retry()
        } catch (_: Exception) { Result.retry() } finally { store.close() }
    }

    /**
     * Turns JSONObject.NULL into null, objects into maps and arrays into lists, recursively, so
     * Firestore accepts the payload.
     */
    private fun unpack(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { unpack(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unpack(value.get(it)) }
        else -> value
    }
}
