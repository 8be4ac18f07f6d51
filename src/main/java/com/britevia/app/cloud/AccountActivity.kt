package com.britevia.app.cloud

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.britevia.app.MainActivity
import com.britevia.app.R
import com.britevia.app.data.Settings
import com.britevia.app.ui.Theme
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.FirebaseFunctions

/**
 * Account screen. Its content follows the account's state: signed out, email not verified,
 * profile not complete, or ready. render() rebuilds it after each change.
 */
class AccountActivity : Activity() {
    private lateinit var page: LinearLayout
    private lateinit var status: TextView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val screen = Theme.screen(this)
        page = screen.second
        setContentView(screen.first)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render(message: String = "") {
        page.removeAllViews()
        page.addView(Theme.header(this, getString(R.string.app_name), "Your account"))
        val card = Theme.card(this)
        status = Theme.muted(this, message)
        val user = Cloud.auth?.currentUser
        when {
            user == null -> signedOut(card)
            !user.isEmailVerified -> unverified(card, user)
            !Cloud.ready(this) -> profile(card)
            else -> ready(card, user)
        }
        card.addView(status)
        page.addView(card)
    }

    private fun signedOut(card: LinearLayout) {
        card.addView(Theme.title(this, "Sign in", 20f))
        val email = Theme.input(this, "Email")
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        val password = Theme.input(this, "Password")
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        card.addView(email)
        card.addView(password)
        card.addView(Theme.primaryButton(this, "Sign in") {
            enter(email, password) { auth, e, p -> auth.signInWithEmailAndPassword(e, p) }
        })
        card.addView(Theme.outlineButton(this, "Create account") {
            enter(email, password) { auth, e, p -> auth.createUserWithEmailAndPassword(e, p) }
        })
        card.addView(Theme.outlineButton(this, "Forgot password") {
            val address = email.text.toString().trim()
            if (address.isEmpty()) {
                email.error = "Enter your email."
                return@outlineButton
            }
            Cloud.sendPasswordResetEmail(address) { sent, _, message ->
                if (!isDestroyed) status.text = if (sent) "Password reset email sent to $address." else "Could not send the email: $message"
            }
        })
    }

    private fun enter(email: EditText, password: EditText, call: (FirebaseAuth, String, String) -> Task<AuthResult>) {
        val e = email.text.toString().trim()
        val p = password.text.toString()
        // Both fields are checked, so each empty one shows its error.
        if (e.isEmpty()) email.error = "Enter your email."
        if (p.isEmpty()) password.error = "Enter your password."
        if (e.isEmpty() || p.isEmpty()) return
        val auth = Cloud.auth ?: run {
            status.text = "Firebase is not configured in this build."
            return
        }
        status.text = "Please wait…"
        call(auth, e, p).addOnCompleteListener { task ->
            if (isDestroyed) return@addOnCompleteListener
            if (task.isSuccessful) render() else status.text = task.exception?.localizedMessage ?: "Could not sign in."
        }
    }

    private fun unverified(card: LinearLayout, user: FirebaseUser) {
        card.addView(Theme.title(this, "Verify your email", 20f))
        card.addView(Theme.body(this, "${user.email}\nOpen the link in the verification email, then tap \"I've verified\"."))
        card.addView(Theme.primaryButton(this, "Send verification email") {
            Cloud.sendVerificationEmail { sent, _ ->
                if (!isDestroyed) status.text = if (sent) "Verification email sent to ${user.email}." else "Could not send the verification email. Please retry."
            }
        })
        card.addView(Theme.outlineButton(this, "I've verified") {
            user.reload().addOnCompleteListener { task ->
                if (isDestroyed) return@addOnCompleteListener
                when {
                    !task.isSuccessful -> status.text = task.exception?.localizedMessage ?: "Could not check the email. Please retry."
                    Cloud.auth?.currentUser?.isEmailVerified == true -> render()
                    else -> status.text = "Your email is not verified yet."
                }
            }
        })
        card.addView(Theme.outlineButton(this, "Sign out") { signOut() })
    }

    private fun profile(card: LinearLayout) {
        val prefs = Settings(this).prefs
        card.addView(Theme.title(this, "Your profile", 20f))
        val name = Theme.input(this, "Driver's name")
        name.setText(prefs.getString("driverName", ""))
        card.addView(name)
        card.addView(Theme.primaryButton(this, "Save") {
            val driver = name.text.toString().trim()
            if (driver.isEmpty()) {
                name.error = "Enter your name."
                return@primaryButton
            }
            prefs.edit().putString("driverName", driver).putBoolean("profileComplete", true).apply()
            openApp()
        })
    }

    private fun ready(card: LinearLayout, user: FirebaseUser) {
        card.addView(Theme.title(this, "Signed in", 20f))
        card.addView(Theme.body(this, user.email.orEmpty()))
        card.addView(Theme.primaryButton(this, "Open app") { openApp() })
        card.addView(Theme.outlineButton(this, "Sign out") { signOut() })
        card.addView(Theme.outlineButton(this, "Delete account") {
            AlertDialog.Builder(this)
                .setTitle(R.string.delete_account_title)
                .setMessage(R.string.delete_account_confirm)
                .setPositiveButton("Delete") { _, _ -> delete(user.uid) }
                .setNegativeButton("Cancel", null)
                .show()
        })
    }

    private fun delete(uid: String) {
        status.setText(R.string.delete_account_progress)
        FirebaseFunctions.getInstance().getHttpsCallable("deleteAccount").call()
            .addOnSuccessListener {
                // The account's local data goes even if the screen has closed meanwhile.
                deleteDatabase("offers_$uid.db")
                deleteSharedPreferences("settings_$uid")
                Cloud.auth?.signOut()
                if (!isDestroyed) render(getString(R.string.delete_account_done))
            }
            .addOnFailureListener { e ->
                if (!isDestroyed) status.text = e.localizedMessage ?: "Could not delete the account. Please retry."
            }
    }

    private fun signOut() {
        Cloud.auth?.signOut()
        render()
    }

    private fun openApp() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
