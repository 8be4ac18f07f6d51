// Stand-in for ML Kit's Latin-script text recognizer options (the recognizer here is Tesseract's English model).
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
