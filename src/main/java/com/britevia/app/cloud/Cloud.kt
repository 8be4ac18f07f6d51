/*
 * Holds app-wide Firebase access. It configures the default FirebaseApp from BuildConfig values,
 * exposes the signed-in user, sends verification and password-reset emails, checks whether an
 * account is ready, and schedules OfferSyncWorker. initialize must run first; until then auth
 * resolves to null, so the other members see no user. Each email method first calls a backend
 * callable function and falls back to Firebase Auth's own email only on specific error codes.
 * Results arrive through callbacks whose second flag is true only when the backend path succeeded.
 */
package com.britevia.app.cloud

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.britevia.app.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.TimeUnit

/** Shared Firebase client state used by the setup activity and capture service. */
object Cloud {
    fun initialize(context: Context) {
        // Initialize once, and only when an API key and app id are set.
        if (FirebaseApp.getApps(context).isEmpty() &&
            BuildConfig.FIREBASE_API_KEY.isNotBlank() &&
            BuildConfig.FIREBASE_APP_ID.isNotBlank()
        ) {
            // When this is skipped for a blank key or app id, auth stays null, so uid is null,
            // ready returns false, sync schedules nothing and sendVerificationEmail reports
            // failure.
            FirebaseApp.initializeApp(
                context,
                FirebaseOptions.Builder()
                    .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                    .setApiKey(BuildConfig.FIREBASE_API_KEY)
                    .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                    .build()
            )
        }
    }

    /**
     * Any Throwable from getInstance, such as the one thrown when no default app exists, becomes
     * null. uid is also null when nobody is signed in.
     */
    val auth: FirebaseAuth? get() = try { FirebaseAuth.getInstance() } catch (_: Throwable) { null }
    val uid get() = auth?.currentUser?.uid

    /**
     * done receives (true, true) when the backend succeeds, (the fallback's success, false) after
     * Firebase's own email, and (false, false) when there is no user or another error occurs.
     */
    fun sendVerificationEmail(done: (Boolean, Boolean) -> Unit) {
        val user = auth?.currentUser ?: run {
            done(false, false)
            return
        }
        // Ask the backend first; fall back to Firebase Auth's own message when
        // the backend rejects the precondition or the authentication.
        FirebaseFunctions.getInstance().getHttpsCallable("requestVerificationEmail").call()
            .addOnSuccessListener { done(true, true) }
            .addOnFailureListener { e ->
                val code = (e as? FirebaseFunctionsException)?.code
                // Any other failure, including one that is not a FirebaseFunctionsException (whose
                // code is null), reports failure without a fallback.
                if (code == FirebaseFunctionsException.Code.FAILED_PRECONDITION ||
                    code == FirebaseFunctionsException.Code.UNAUTHENTICATED
                ) {
                    user.sendEmailVerification().addOnCompleteListener { task ->
                        done(task.isSuccessful, false)
                    }
                } else {
                    done(false, false)
                }
            }
    }

    /**
     * The third argument is null on backend success; after a fallback it is Firebase's exception
     * message, which is null when that email succeeded.
     */
    fun sendPasswordResetEmail(
        email: String,
        done: (Boolean, Boolean, String?) -> Unit
    ) {
        FirebaseFunctions.getInstance().getHttpsCallable("requestPasswordResetEmail")
            .call(mapOf("email" to email))
            .addOnSuccessListener { done(true, true, null) }
            .addOnFailureListener { e ->
                val code = (e as? FirebaseFunctionsException)?.code
                // The fallback runs only for these two codes.
                if (code == FirebaseFunctionsException.Code.FAILED_PRECONDITION ||
                    code == FirebaseFunctionsException.Code.INVALID_ARGUMENT
                ) {
                    // addOnCompleteListener returns a non-null Task, so the elvis branch runs only
                    // when auth is null.
                    auth?.sendPasswordResetEmail(email)?.addOnCompleteListener { task ->
                        done(task.isSuccessful, false, task.exception?.localizedMessage)
                    } ?: done(false, false, "Firebase is not configured in this build.")
                } else {
                    // The message is, in order of preference, the exception's text, then the error
                    // code's name, then a fixed string.
                    done(false, false, e.localizedMessage ?: code?.name ?: "unknown error")
                }
            }
    }

    /**
     * Profile completion is stored in a per-uid preferences file, for example settings_abc for uid
     * abc, so one account's profile never counts for another.
     */
    fun ready(context: Context): Boolean {
        val user = auth?.currentUser ?: return false
        // Requires a verified email and a completed profile for this account.
        return user.isEmailVerified &&
            context.getSharedPreferences("settings_${user.uid}", Context.MODE_PRIVATE)
                .getBoolean("profileComplete", false)
    }

    fun sync(context: Context) {
        // Signed-out users get no sync scheduled.
        if (uid == null) return
        val request = OneTimeWorkRequestBuilder<OfferSyncWorker>()
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP drops this request when a one-time sync with this name is already pending or
        // running, so repeated calls do not stack.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "offer-sync", ExistingWorkPolicy.KEEP, request
        )
        // The job repeats every 15 minutes, WorkManager's smallest periodic interval, and only
        // with a network connection. KEEP leaves an existing schedule untouched, so calling sync
        // again does not reset its timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "offer-sync-periodic",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<OfferSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
        )
    }
}
