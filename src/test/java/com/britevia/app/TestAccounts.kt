package com.britevia.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.britevia.app.data.Settings
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import org.robolectric.Shadows.shadowOf

const val TEST_PASSWORD = "secret123"

/**
 * Creates, verifies and completes the profile of a fresh account, leaves it signed in and returns
 * its uid. The stand-ins' tasks complete at once, so nothing waits.
 */
fun readyAccount(context: Context): String {
    val auth = FirebaseAuth.getInstance()
    auth.signOut()
    val email = "driver-${UUID.randomUUID()}@example.com"
    val user = auth.createUserWithEmailAndPassword(email, TEST_PASSWORD).result.user!!
    user.sendEmailVerification()
    auth.applyActionCode(FirebaseAuth.outbox.last { it.to == email && it.kind == "verifyEmail" }.code).result
    user.reload()
    Settings(context).prefs.edit().putString("driverName", "Test Driver").putBoolean("profileComplete", true).commit()
    return user.uid
}

/** Runs what the main looper holds: task listeners and posted UI work. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Clicks the first shown button or tile whose text is [text], then idles. */
fun Activity.click(text: String) {
    views(window.decorView).first { it is TextView && it.isClickable && it.text.toString() == text }.performClick()
    idle()
}
