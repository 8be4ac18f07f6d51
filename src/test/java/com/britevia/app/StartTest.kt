/*
 * Checks that launching MainActivity while signed out starts AccountActivity and finishes the main
 * screen.
 */
package com.britevia.app

import com.britevia.app.cloud.AccountActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun signedOutLaunchOpensAccountScreen() {
        // The FirebaseAuth instance is shared across tests, so any session left by another test is
        // cleared first.
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}
