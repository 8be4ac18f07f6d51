/*
 * Extracts text from an offer screenshot with ML Kit's on-device Latin recognizer and returns it
 * as an asynchronous Task. read crops tall images. readCard runs recognition at full size and,
 * when OfferParser finds no offer, once more at 75% scale. recognize orders the lines
 * top-to-bottom, then left-to-right, patches common misreads, and re-reads a fare that lacks its
 * decimal point from a zoomed crop. Every bitmap made here is recycled after its recognition
 * finishes, while the caller's bitmap is left alone.
 */
package com.britevia.app.capture

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.britevia.app.core.OfferParser

/**
 * On-device OCR of an offer screenshot.
 */
class VisualReader {
    private val reader = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    fun read(bitmap: Bitmap): Task<String> {
        // Tall screenshots: skip the upper 35% and read only the lower part.
        val top = if (bitmap.height > bitmap.width * 1.8) (bitmap.height * 0.35).toInt() else 0
        // For example, a 1080x2400 image passes the check because 2400 > 1944, so top = 840 and
        // the card read is 1080x1560.
        val card = if (top > 0) {
            Bitmap.createBitmap(bitmap, 0, top, bitmap.width, bitmap.height - top)
        } else {
            bitmap
        }

        // The listener fires after the whole chain, including any retry, has completed, and it
        // frees only a cropped copy, never the caller's bitmap.
        return readCard(card).addOnCompleteListener { if (card !== bitmap) card.recycle() }
    }

    private fun readCard(bitmap: Bitmap, attempt: Int = 0): Task<String> {
        // attempt indexes this two-entry list, so only 0 and 1 are valid; the check below stops
        // the recursion at 1. For example, a 1080x1560 card is read again at 810x1170.
        val scale = listOf(1.0, 0.75)[attempt]
        val next = if (attempt == 0) bitmap else {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt(),
                true
            )
        }
        return recognize(next).continueWithTask { task ->
            if (next !== bitmap) next.recycle()
            // task.result throws if recognition failed, so that failure ends the returned Task
            // instead of triggering a retry.
            val text = task.result

            // The second attempt's text is returned even when it still does not parse.
            if (OfferParser.parse(text) != null || attempt == 1) {
                Tasks.forResult(text)
            } else {
                readCard(bitmap, attempt + 1)
            }
        }
    }

    private fun recognize(bitmap: Bitmap): Task<String> =
        reader.process(InputImage.fromBitmap(bitmap, 0)).continueWithTask { task ->
            val lines = task.result.textBlocks
                .flatMap { it.lines }
            // Sorting across all blocks puts lines in reading order; a line without a box sorts as
            // coordinate 0, so it comes first. The joined text is cut at 24,000 characters.
            val visualOrder = lines
                .sortedWith(
                    compareBy<Text.Line>(
                        { it.boundingBox?.top ?: 0 },
                        { it.boundingBox?.left ?: 0 }
                    )
                )
                .joinToString("\n") { it.text }
                .take(24_000)
            // ML Kit often reads driver-app `1 stop` details as `l stop` or
            // `I stop`; preserve exact capture, but correct this printed label.
            val full = Regex("(?im)^\\s*[lI|]\\s+stop\\s*$")
                .replace(visualOrder, "1 stop")
                .replace(Regex("\\b[0-9]+\\.[0-9lI]+(?=\\s*(?:mi|km)\\b)")) { match ->
                    match.value
                        .replace('l', '1')
                        .replace('I', '1')
                }
            // A fare read without its decimal point, e.g. `$ 5329`.
            val suspicious = lines
                .firstOrNull { line ->
                    Regex("^\\s*\\$\\s*\\d{3,}\\s*$").matches(line.text)
                }
            // Only the first line that is a dollar sign plus three or more digits is checked; if
            // it has no box, the text is returned as read.
            val box = suspicious?.boundingBox
            if (suspicious == null || box == null) {
                Tasks.forResult(full)
            } else {
                // Re-read a padded crop of that fare, zoomed three times.
                val pad = (box.height() * 0.25).toInt().coerceAtLeast(8)
                // The box belongs to the bitmap just recognized, which readCard keeps until this
                // chain finishes. A 40 px tall box gets 10 px padding, a 20 px one gets 8; all
                // edges are clamped to the bitmap.
                val left = (box.left - pad).coerceAtLeast(0)
                val top = (box.top - pad).coerceAtLeast(0)
                val right = (box.right + pad).coerceAtMost(bitmap.width)
                val bottom = (box.bottom + pad).coerceAtMost(bitmap.height)
                val crop = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
                val zoom = Bitmap.createScaledBitmap(crop, crop.width * 3, crop.height * 3, true)
                reader.process(InputImage.fromBitmap(zoom, 0)).continueWith { secondTask ->
                    try {
                        // For `$ 5329`, a zoomed read of `$53.29` has matching digits 5329 and is
                        // used. Otherwise FareDecimalEvidence.recover examines the unzoomed crop,
                        // and a null from it leaves the text unchanged.
                        val second = if (secondTask.isSuccessful) Regex("\\$\\s*\\d+\\.\\d{2}")
                            .find(secondTask.result.text)?.value else null
                        val firstDigits = suspicious.text.filter { it.isDigit() }
                        val decimal = if (second != null && second.filter { it.isDigit() } == firstDigits) {
                            second
                        } else {
                            FareDecimalEvidence.recover(crop, firstDigits)
                        }
                        // String.replace swaps every occurrence of that line's text in the full
                        // output.
                        if (decimal != null) full.replace(suspicious.text, decimal) else full
                    } finally {
                        // finally frees both bitmaps whether the replacement finishes or throws.
                        zoom.recycle()
                        crop.recycle()
                    }
                }
            }
        }

    /**
     * Releases the recognizer that this instance creates once and shares across all reads.
     */
    fun close() = reader.close()
}
