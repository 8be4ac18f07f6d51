/*
 * Drives AccountActivity through its field hints and button labels against FirebaseAuth. It covers
 * three cases. Creating an account, verifying its email and saving a profile hands over to
 * MainActivity. A sign-in with an empty email is refused. Deleting a signed-in account signs out,
 * clears the profile flag and stops the old password from working.
 */
package com.britevia.app.cloud

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.britevia.app.MainActivity
import com.britevia.app.R
import com.britevia.app.TEST_PASSWORD
import com.britevia.app.click
import com.britevia.app.idle
import com.britevia.app.readyAccount
import com.britevia.app.views
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private fun Activity.views() = views(window.decorView)
    /**
     * first() throws if no EditText carries this hint, so a renamed hint fails here.
     */
    private fun Activity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint.toString() == hint }
    private fun start() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    @Test
    fun createVerifyAndCompleteProfile() {
        FirebaseAuth.getInstance().signOut()
        // A random address keeps this account apart from the accounts other tests create in the
        // same FirebaseAuth.
        val email = "new-${UUID.randomUUID()}@example.com"
        val screen = start()
        screen.field("Email").setText(email)
        screen.field("Password").setText(TEST_PASSWORD)
        screen.click("Create account")
        screen.click("Send verification email")
        // The code comes from the last verification message sent to this address, and applying it
        // stands for the user opening the emailed link.
        FirebaseAuth.getInstance().applyActionCode(FirebaseAuth.outbox.last { it.to == email && it.kind == "verifyEmail" }.code)
        idle()
        // Pressed only after the code is applied and the looper idled, so the screen sees a
        // verified email.
        screen.click("I've verified")
        screen.field("Driver's name").setText("Sam")
        screen.click("Save")
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        assertTrue(Cloud.ready(screen))
    }

    @Test
    fun emptyEmailIsRefused() {
        FirebaseAuth.getInstance().signOut()
        val screen = start()
        screen.field("Password").setText(TEST_PASSWORD)
        screen.click("Sign in")
        assertNotNull(screen.field("Email").error)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun deleteAccount() {
        val app = RuntimeEnvironment.getApplication()
        val uid = readyAccount(app)
        val email = FirebaseAuth.getInstance().currentUser!!.email!!
        val screen = start()
        screen.click("Delete account")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Settings live in a per-account "settings_" preferences file named by uid, and after
        // deletion profileComplete reads false there.
        assertFalse(app.getSharedPreferences("settings_$uid", 0).getBoolean("profileComplete", false))
        val done = screen.getString(R.string.delete_account_done)
        assertTrue(screen.views().any { it is TextView && it.text.toString() == done })
        // The deleted account's credentials no longer sign in.
        val signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, TEST_PASSWORD)
        idle()
        assertFalse(signIn.isSuccessful)
    }
}
