// Stand-in for Cloud Functions for Firebase: a small working replacement of the app's backend, whose
// callables act on the sign-in stand-in, the document store stand-in and the billing stand-in.
package com.google.firebase.functions

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.britevia.app.cloud.SubscriptionConfig
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        @JvmStatic fun getInstance(): FirebaseFunctions { FirebaseApp.getInstance(); return instance }
    }
}

class HttpsCallableResult(val data: Any?)

/**
 * Code lists only the four codes used here, while Firebase's enum has more, such as INTERNAL and
 * UNAVAILABLE.
 */
class FirebaseFunctionsException(message: String, val code: Code) : Exception(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, FAILED_PRECONDITION, UNAUTHENTICATED }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /**
     * Runs the function in this process and returns a finished Task, whereas Cloud Functions calls
     * the deployed function over HTTPS and completes the Task later.
     */
    fun call(data: Any? = null): Task<HttpsCallableResult> =
        try { Tasks.forResult(HttpsCallableResult(run(data))) } catch (e: FirebaseFunctionsException) { Tasks.forException(e) }

    private fun run(data: Any?): Any = when (name) {
        "requestVerificationEmail" -> {
            val account = signedIn()
            if (account.verified) fail(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "The email address is already verified.")
            FirebaseAuth.mail(account, "verifyEmail")
            mapOf("sent" to true)
        }
        "requestPasswordResetEmail" -> {
            val email = ((data as? Map<*, *>)?.get("email") as? String)?.trim()
            if (email == null || !FirebaseAuth.EMAIL.matches(email)) fail(FirebaseFunctionsException.Code.INVALID_ARGUMENT, "A valid email address is required.")
            // An unknown address gets the same answer, so the reply does not tell which accounts exist.
            FirebaseAuth.byEmail(email)?.let { FirebaseAuth.mail(it, "resetPassword") }
            mapOf("sent" to true)
        }
        "subscriptionStatus" -> {
            val uid = signedIn().uid
            val token = (data as? Map<*, *>)?.get("purchaseToken") as? String
            val account = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray()).joinToString("") { "%02x".format(it) }
            // Without a token the account's own subscription counts; with one, only that token.
            val active = BillingClient.purchases.any {
                it.obfuscatedAccountId == account && (token == null || it.purchaseToken == token) &&
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && SubscriptionConfig.PRODUCT_ID in it.products
            }
            mapOf("active" to active, "validForMs" to if (active) 300_000L else 0L)
        }
        "deleteAccount" -> {
            val uid = signedIn().uid
            FirebaseFirestore.documents.keys.removeIf { it == "users/$uid" || it.startsWith("users/$uid/") }
            FirebaseAuth.remove(uid)
            mapOf("deleted" to true)
        }
        else -> fail(FirebaseFunctionsException.Code.NOT_FOUND, "No function named $name.")
    }

    private fun signedIn() = FirebaseAuth.getInstance().currentUser?.let { FirebaseAuth.account(it.uid) }
        ?: fail(FirebaseFunctionsException.Code.UNAUTHENTICATED, "Sign in first.")

    private fun fail(code: FirebaseFunctionsException.Code, message: String): Nothing = throw FirebaseFunctionsException(message, code)
}
