package com.britevia.app

import android.content.Context
import com.britevia.app.data.Settings
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID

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
