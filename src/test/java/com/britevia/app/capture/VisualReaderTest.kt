/*
 * Draws an offer card's five lines in black on a white 1080×1600 bitmap and runs VisualReader on
 * it. It then checks that OfferParser finds the $12.50 fare in the recognised text.
 */
package com.britevia.app.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import com.britevia.app.core.OfferParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualReaderTest {
    @Test
    fun readsADrawnOfferCard() {
        val card = Bitmap.createBitmap(1080, 1600, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(card).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 56f; isAntiAlias = true }
        listOf("UberX", "$12.50", "5 mins (1.2 mi) away", "15 mins (6.3 mi) trip", "Accept")
            .forEachIndexed { i, line -> canvas.drawText(line, 80f, 200f + 150f * i, paint) }
        val task = VisualReader().read(card)
        // The read completes asynchronously, so the loop runs main-looper work and sleeps 20 ms
        // until the task is done; one more idle then runs any pending listeners.
        while (!task.isComplete) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12.50, OfferParser.parse(task.result)!!.amount, 0.001)
    }
}
