/*
 * Caches, per signed-in user, a short subscription lease granted by the subscriptionStatus
 * callable function and timed on the monotonic clock. refresh throttles server calls to one per
 * three minutes unless forced, and busy keeps a single call in flight; a forced request arriving
 * meanwhile retries after half a second. active() holds only while the lease belongs to the
 * current Cloud.uid and has not expired.
 */
package com.britevia.app.cloud

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.google.firebase.functions.FirebaseFunctions

object Membership {
    private var owner: String? = null; private var allowedUntil = 0L; private var busy = false
    private var lastAttempt = -60_000L; var message = "Checking subscription…"; private set
    fun active() = owner != null && owner == Cloud.uid && SystemClock.elapsedRealtime() < allowedUntil
    fun refresh(force: Boolean = false, token: String? = null, done: (() -> Unit)? = null) {
        val uid = Cloud.uid ?: return
        val now = SystemClock.elapsedRealtime()
        // Switching users discards the previous user's lease and throttle time.
        if (owner != uid) { owner = uid; allowedUntil = 0L; lastAttempt = -60_000L }
        if (busy) { if (force) Handler(Looper.getMainLooper()).postDelayed({ if (Cloud.uid == uid) refresh(true, token, done) }, 500L); return }
        if (!force && now - lastAttempt < 180_000L) return done?.invoke() ?: Unit
        busy = true; lastAttempt = now
        FirebaseFunctions.getInstance().getHttpsCallable("subscriptionStatus")
            .call(token?.let { mapOf("purchaseToken" to it) } ?: emptyMap<String, String>())
            .addOnSuccessListener {
                if (Cloud.uid != uid) return@addOnSuccessListener
                val data = it.data as? Map<*, *>
                // The server-granted lease is capped at five minutes.
                val ttl = (data?.get("validForMs") as? Number)?.toLong()?.coerceIn(0L, 300_000L) ?: 0L
                // The lease counts from the request's start: validForMs 900000 is capped to
                // 300000, ending five minutes after now.
                allowedUntil = if (data?.get("active") == true) now + ttl else 0L
                message = if (active()) "Subscription active" else "Start your trial or restore your subscription."
            }
            .addOnFailureListener { message = "Cannot verify subscription. Check your connection and try again." }
            .addOnCompleteListener { busy = false; done?.invoke() }
    }
}
