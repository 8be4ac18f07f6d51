// Stand-in for ML Kit text recognition, whose native model does not load on the JVM: it hands the OCR
// to Tesseract (tess4j with Debian's tesseract-ocr) and gives each text line with its box.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.awt.image.BufferedImage
import java.util.concurrent.Executors
import net.sourceforge.tess4j.ITessAPI
import net.sourceforge.tess4j.Tesseract

object TextRecognition {
    @JvmStatic fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
    // One thread per recognizer, so its Tesseract instance is never used by two threads at once.
    private val executor = Executors.newSingleThreadExecutor()
    private val tesseract by lazy {
        Tesseract().apply { setDatapath("/usr/share/tesseract-ocr/5/tessdata"); setLanguage("eng") }
    }

    fun process(image: InputImage): Task<Text> {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
        @Suppress("DEPRECATION") // Tasks.call still runs the callable on the executor as asked.
        return Tasks.call(executor) {
            val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            picture.setRGB(0, 0, width, height, pixels, 0, width)
            val lines = tesseract.getWords(picture, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE)
                .map { word -> word.boundingBox.let { Text.Line(word.text.trim(), Rect(it.x, it.y, it.x + it.width, it.y + it.height)) } }
                .filter { it.text.isNotEmpty() }
            Text(lines.joinToString("\n") { it.text }, listOf(Text.TextBlock(lines)))
        }
    }

    fun close() { executor.shutdown() }
}

/** All lines stand in one block. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}
