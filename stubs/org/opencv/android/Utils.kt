// Stand-in for OpenCV's Android Utils, whose native half comes only with OpenCV's Android build:
// the two conversions OpenCVProcessor calls, between an ARGB_8888 Bitmap and an 8-bit RGBA Mat.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    /** Fills [mat] with [bitmap]'s pixels as an 8-bit four-channel RGBA Mat of the same size. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val bytes = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, argb ->
            bytes[i * 4] = (argb shr 16).toByte()
            bytes[i * 4 + 1] = (argb shr 8).toByte()
            bytes[i * 4 + 2] = argb.toByte()
            bytes[i * 4 + 3] = (argb ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes an 8-bit four-channel RGBA [mat] into [bitmap], which has the Mat's size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        require(mat.type() == CvType.CV_8UC4) { "Mat must be CV_8UC4, was ${CvType.typeToString(mat.type())}" }
        require(mat.cols() == bitmap.width && mat.rows() == bitmap.height) { "Mat and Bitmap sizes differ" }
        val bytes = ByteArray(mat.cols() * mat.rows() * 4)
        mat.get(0, 0, bytes)
        val pixels = IntArray(mat.cols() * mat.rows()) { i ->
            val r = bytes[i * 4].toInt() and 0xFF
            val g = bytes[i * 4 + 1].toInt() and 0xFF
            val b = bytes[i * 4 + 2].toInt() and 0xFF
            val a = bytes[i * 4 + 3].toInt() and 0xFF
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows())
    }
}
