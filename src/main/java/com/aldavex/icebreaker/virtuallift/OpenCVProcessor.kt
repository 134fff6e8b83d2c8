/*
 * Runs OpenCV operations on Android bitmaps by converting them to native Mats, processing those,
 * and returning a bitmap or a value. Construction makes sure the native library is loaded, and
 * throws if it is not. enhanceStitchedImage sharpens and brightens one image.
 * calculateShiftPhaseCorrelate estimates the translation between two frames and returns null on
 * any failure.
 */
package com.aldavex.icebreaker.virtuallift

import android.content.Context
import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgproc.Imgproc

class OpenCVProcessor(private val context: Context) {
    private val orb: ORB
    private val matcher: BFMatcher

    init {
        if (!OpenCVInitializer.init(context)) {
            throw RuntimeException("Failed to initialize OpenCV")
        }

        orb = ORB.create()
        matcher = BFMatcher.create(Core.NORM_HAMMING, true)
    }

    fun enhanceStitchedImage(stitched: Bitmap): Bitmap {
        val mat = bitmapToMat(stitched)

        // Sharpen the image
        val gaussianBlur = Mat()
        Imgproc.GaussianBlur(mat, gaussianBlur, Size(0.0,0.0), 3.0)
        // Unsharp mask: 1.5 × original − 0.5 × blur. For example, a pixel of 100 with a blurred
        // value of 80 becomes 150 − 40 = 110.
        Core.addWeighted(mat, 1.5, gaussianBlur, -0.5, 0.0, mat)

        // Boost contrast and brightness
        mat.convertTo(mat,-1,1.2, 10.0)

        // The Mats are released only after their pixels have been copied into the new bitmap.
        return matToBitmap(mat).also {
            mat.release()
            gaussianBlur.release()
        }
    }

    /***
     * Calculates the shift between two frames using phase correlation.
     */
    fun calculateShiftPhaseCorrelate(prevBitmap: Bitmap, currentBitmap: Bitmap): Point? {
        try {
            // Convert Bitmaps to Mats
            val prevMat = bitmapToMat(prevBitmap)
            val currentMat = bitmapToMat(currentBitmap)

            // Convert Mats to grayscale and to the same floating-point type
            Imgproc.cvtColor(prevMat, prevMat, Imgproc.COLOR_BGR2GRAY)
            Imgproc.cvtColor(currentMat, currentMat, Imgproc.COLOR_BGR2GRAY)

            val prevMatF = Mat()
            val currentMatF = Mat()
            // phaseCorrelate needs single-channel floating-point inputs of the same size.
            prevMat.convertTo(prevMatF, CvType.CV_32F)
            currentMat.convertTo(currentMatF, CvType.CV_32F)

            // Calculate the phase correlation
            val shiftPoint = Imgproc.phaseCorrelate(prevMatF, currentMatF)
            listOf(prevMat, currentMat, prevMatF, currentMatF).forEach { it.release() }
            println("shiftPoint ${shiftPoint.x} ${shiftPoint.y}")
            return shiftPoint
        } catch (e: Exception) {
            println("Error in calculateShiftPhaseCorrelate: ${e.message}")
            e.printStackTrace()
            return null
        }
    }

    private fun matToBitmap(mat: Mat): Bitmap {
        // The bitmap takes its width and height from the Mat's columns and rows.
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(),  Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }

    private fun bitmapToMat(bitmap: Bitmap): Mat {
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        return mat
    }
}
