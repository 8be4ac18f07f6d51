/*
 * Draws a fare in black on a white bitmap and checks that FareDecimalEvidence.recover puts the
 * decimal point back into the read digits only when the image shows a point.
 */
package com.britevia.app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FareDecimalEvidenceTest {
    private fun fare(text: String) = Bitmap.createBitmap(360, 120, Bitmap.Config.ARGB_8888).also {
        it.eraseColor(Color.WHITE)
        Canvas(it).drawText(text, 16f, 90f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 72f })
    }

    @Test
    fun findsThePointOnlyWhereItIsDrawn() {
        // The digits "5329" become "$53.29" when the point is drawn; without a drawn point,
        // recover returns null.
        assertEquals("\$53.29", FareDecimalEvidence.recover(fare("\$53.29"), "5329"))
        assertNull(FareDecimalEvidence.recover(fare("\$5329"), "5329"))
    }
}
