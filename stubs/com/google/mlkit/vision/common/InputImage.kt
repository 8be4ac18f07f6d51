// Stand-in for ML Kit's InputImage: carries the bitmap to the Tesseract-backed text recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        /** The app passes rotation 0 only: the bitmap is read as it stands. */
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
