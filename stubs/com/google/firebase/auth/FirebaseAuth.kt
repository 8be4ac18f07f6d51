// Stand-in for Firebase Authentication: a plain email/password sign-in whose accounts live in memory
// for the process. Mails (verification and password reset) go to FirebaseAuth.outbox; following a
// verification link is applyActionCode(mail.code).
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseAuth private constructor() {
    /** A sent mail: kind is "verifyEmail" or "resetPassword"; code is the action code of its link. */
    data class Mail(val to: String, val kind: String, val code: String)

    internal class Account(val uid: String, val email: String, val password: String) {
        @Volatile var verified = false
    }

    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val address = email.trim()
        require(EMAIL.matches(address)) { "The email address is badly formatted." }
        require(password.length >= 6) { "The password must be at least 6 characters long." }
        val account = Account(UUID.randomUUID().toString().replace("-", ""), address, password)
        require(accounts.putIfAbsent(address.lowercase(), account) == null) { "The email address is already in use by another account." }
        signIn(account)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        val account = byEmail(email)
        require(account != null && account.password == password) { "The email address or password is incorrect." }
        signIn(account)
    }

    fun signOut() { currentUser = null }

    /** Answers alike for an unknown address; only a known account gets the mail. */
    fun sendPasswordResetEmail(email: String): Task<Void> = attempt {
        require(EMAIL.matches(email.trim())) { "The email address is badly formatted." }
        byEmail(email)?.let { mail(it, "resetPassword") }
        null
    }

    /** Applies a verification code from the outbox: marks its account's email verified, once. */
    fun applyActionCode(code: String): Task<Void> = attempt {
        requireNotNull(codes.remove(code)) { "The action code is invalid, expired or already used." }.verified = true
        null
    }

    private fun signIn(account: Account) =
        AuthResult(FirebaseUser(account.uid, account.email, account.verified).also { currentUser = it })

    companion object {
        /** Every mail sent in this process, oldest first. */
        val outbox: MutableList<Mail> = mutableListOf()

        internal val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val instance = FirebaseAuth()
        private val accounts = ConcurrentHashMap<String, Account>()
        private val codes = ConcurrentHashMap<String, Account>()

        @JvmStatic fun getInstance(): FirebaseAuth { FirebaseApp.getInstance(); return instance }

        internal fun account(uid: String) = accounts.values.firstOrNull { it.uid == uid }
        internal fun byEmail(email: String) = accounts[email.trim().lowercase()]

        internal fun mail(account: Account, kind: String) {
            val code = UUID.randomUUID().toString()
            if (kind == "verifyEmail") codes[code] = account
            outbox += Mail(account.email, kind, code)
        }

        /** Removes the account and its codes, and signs it out if it is signed in. */
        internal fun remove(uid: String) {
            accounts.values.removeIf { it.uid == uid }
            codes.values.removeIf { it.uid == uid }
            if (instance.currentUser?.uid == uid) instance.signOut()
        }

        internal fun <T> attempt(block: () -> T?): Task<T> =
            try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** isEmailVerified is the state as of sign-in or the last reload(), like the real one. */
class FirebaseUser internal constructor(val uid: String, val email: String?, verified: Boolean) {
    @Volatile var isEmailVerified = verified
        private set

    fun sendEmailVerification(): Task<Void> = FirebaseAuth.attempt { FirebaseAuth.mail(stored(), "verifyEmail"); null }

    fun reload(): Task<Void> = FirebaseAuth.attempt { isEmailVerified = stored().verified; null }

    fun delete(): Task<Void> = FirebaseAuth.attempt { stored(); FirebaseAuth.remove(uid); null }

    private fun stored() = FirebaseAuth.account(uid) ?: throw IllegalStateException("This account no longer exists.")
}
