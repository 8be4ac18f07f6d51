package com.britevia.app.capture

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.abs

/**
 * Looks in a fare crop's pixels for the decimal point that OCR dropped (`$ 5329` for `$53.29`):
 * a small dark blob on the glyphs' baseline, in the gap between two glyphs.
 */
object FareDecimalEvidence {
    private class Blob(var left: Int, var top: Int, var right: Int, var bottom: Int) {
        val width get() = right - left + 1
        val height get() = bottom - top + 1
    }

    fun recover(crop: Bitmap, digits: String): String? {
        if (digits.length < 3) return null
        val w = crop.width
        val h = crop.height
        val pixels = IntArray(w * h)
        crop.getPixels(pixels, 0, w, 0, 0, w, h)
        val light = IntArray(pixels.size) { (Color.red(pixels[it]) * 299 + Color.green(pixels[it]) * 587 + Color.blue(pixels[it]) * 114) / 1000 }
        val lo = light.minOrNull() ?: return null
        val hi = light.max()
        // Too little contrast: no text to measure.
        if (hi - lo < 60) return null
        val dark = BooleanArray(light.size) { light[it] < (lo + hi) / 2 }

        // Connected dark components (8-neighbourhood).
        val seen = BooleanArray(dark.size)
        val queue = IntArray(dark.size)
        val blobs = mutableListOf<Blob>()
        for (start in dark.indices) {
            if (!dark[start] || seen[start]) continue
            val blob = Blob(start % w, start / w, start % w, start / w)
            var head = 0
            var tail = 0
            queue[tail++] = start
            seen[start] = true
            while (head < tail) {
                val p = queue[head++]
                val x = p % w
                val y = p / w
                blob.left = minOf(blob.left, x); blob.right = maxOf(blob.right, x)
                blob.top = minOf(blob.top, y); blob.bottom = maxOf(blob.bottom, y)
                for (dy in -1..1) for (dx in -1..1) {
                    val nx = x + dx
                    val ny = y + dy
                    if (nx !in 0 until w || ny !in 0 until h) continue
                    val n = ny * w + nx
                    if (dark[n] && !seen[n]) { seen[n] = true; queue[tail++] = n }
                }
            }
            blobs += blob
        }
        val tallest = blobs.maxOfOrNull { it.height } ?: return null
        val glyphs = blobs.filter { it.height >= tallest / 2 }.sortedBy { it.left }
        val glyphHeight = glyphs.map { it.height }.sorted()[glyphs.size / 2]
        val baseline = glyphs.map { it.bottom }.sorted()[glyphs.size / 2]

        val point = blobs.filter { b ->
            b.height < glyphHeight * 0.35 && b.width < glyphHeight * 0.35 && b.height >= maxOf(2, glyphHeight / 12) &&
                abs(b.bottom - baseline) <= glyphHeight * 0.15 &&
                // In a gap: touching no glyph's columns, with glyphs on both sides.
                glyphs.none { it.left <= b.right && b.left <= it.right } &&
                glyphs.any { it.right < b.left } && glyphs.any { it.left > b.right }
        }.singleOrNull() ?: return null
        // Only a point followed by exactly two digits makes a fare.
        if (glyphs.count { it.left > point.right } != 2) return null
        return "$" + digits.dropLast(2) + "." + digits.takeLast(2)
    }
}
