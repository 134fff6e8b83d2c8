/*
 * Builds one tall image from a stretch of video: it measures the vertical shift between each pair
 * of consecutive frame slices, smooths those shifts, then draws every slice onto one canvas,
 * offset by the running sum of shifts, and enhances and saves the result. All work runs in a
 * coroutine on the default dispatcher, and every callback is switched to the main thread. run
 * starts the job; cancel sets a flag, cancels the job and clears the slice cache on the IO
 * dispatcher. Exceptions from any step are caught in construct and passed to onError.
 */
package com.aldavex.icebreaker.virtuallift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

class VirtualLiftConstructor (
    private val context: Context,
    val videoPath: String,
    val startTimeUs: Long,
    val endTimeUs: Long,
    val cropRect: Rect,
    val imagePath: String,
    private val onFinish: (String) -> Unit,
    private val onSliceChange: (File?) -> Unit,
    val onProgressChange: (Float) -> Unit,
    private val onError: (String) -> Unit
) {

    /**
     * SupervisorJob keeps the scope usable after a child fails or is cancelled, so cancel can
     * still launch cleanup on it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Shared resources
    private val sliceCache = SliceCache(imagePath, onError)
    /**
     * This is iterated twice, once in calcShifts and again by toList in construct, so both passes
     * must give the same slices in the same order.
     */
    private val videoSlices = VideoSlices(videoPath, startTimeUs, endTimeUs, cropRect, 15)
    private val openCVProcessor = OpenCVProcessor(context)

    private var processingJob: Job? = null
    /**
     * Checked once per slice in calcShifts, so shift measurement stops at the next frame after
     * cancel.
     */
    private var isCancelled = false

    fun run() {
        processingJob = scope.launch{
            construct()
        }.also { job ->
            job.invokeOnCompletion {
                processingJob = null
            }
        }
    }

    fun cancel() {
        isCancelled = true
        processingJob?.cancel()
        // Cleanup runs as its own coroutine in the same scope, so cancelling processingJob does
        // not stop it.
        scope.launch(Dispatchers.IO) {
            sliceCache.clean()
        }
    }

    private suspend fun construct() {
        val deadReckoner = DeadReckoner()
        try {
            // A null result means cancellation, and construct then returns without calling
            // onFinish or onError.
            val shifts = calcShifts() ?: return
            val filteredShifts = deadReckoner.applyDeadReckoning(shifts)
            withContext(Dispatchers.Main){
                // A null slice clears the preview that calcShifts kept updating.
                onSliceChange(null)
            }
            val slices = videoSlices.toList()
            // stitchImages returns null when drawing throws, and nothing is saved or reported in
            // that case.
            val stitchedImage = stitchImages(filteredShifts, slices, cropRect.width(), cropRect.height()) ?: return
            val enhancedImage = openCVProcessor.enhanceStitchedImage(stitchedImage)

            try {
                val file = FileUtilities.saveBitmapAsImage(enhancedImage, imagePath)
                withContext(Dispatchers.Main){
                    onFinish(file.absolutePath)
                }
            }
            catch (e: IOException) {
                e.printStackTrace()
                withContext(Dispatchers.Main){
                 onError(e.message ?: e.toString())
                }
            }
        }
        catch (e: Exception){
            e.printStackTrace()
            withContext(Dispatchers.Main){
                onError(e.message ?: e.toString())
            }
        }
    }

    /**
     * Gives one shift per consecutive pair, so N slices yield N-1 shifts, for example 4 slices
     * give 3. The first slice is only kept for comparison and is never cached or shown.
     */
    private suspend fun calcShifts(): List<Float>? {
        val shiftsList = mutableListOf<Float>()
        var previousSlice: Bitmap? = null

        val iterator = videoSlices.iterator()
        while (iterator.hasNext()) {
            if (isCancelled) return null
            val currentSlice = iterator.next()

            if (previousSlice == null) {
                previousSlice = currentSlice
                continue
            }
            val file = sliceCache.saveSlice(currentSlice)
            withContext(Dispatchers.Main) {
                onSliceChange(file)
            }

            val point = openCVProcessor.calculateShiftPhaseCorrelate(
                previousSlice,
                currentSlice
            )

            // Only the vertical part of the shift is kept, and a null result counts as no
            // movement.
            shiftsList += point?.y?.toFloat() ?: 0f
            previousSlice = currentSlice
        }
        return shiftsList
    }

    private suspend fun stitchImages(
        shifts: List<Float>,
        slices: List<Bitmap>,
        width: Int,
        height: Int,
    ): Bitmap? {

        println("stitchImages called")

        // Handle degenerate cases
        if (shifts.isEmpty() || slices.isEmpty()) {
            // A single slice gives no shifts and ends up here. construct catches the exception and
            // reports it through onError.
            throw IllegalArgumentException("No shifts or slices provided")
        }

        // Calculate the total height of the stitched image
        val shiftsSum = shifts.sum()
        println("shiftsSum ${shiftsSum.toInt()}")

        // Create a bitmap for the stitched image
        val stitchedImage = Bitmap.createBitmap(
            width,
            height + shiftsSum.toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(stitchedImage)
        var yOffset = 0f
        try {
            // Reverse both shifts and slices and pair them up. There is one shift fewer than
            // slices, so a 0 leads the shifts and the first slice is drawn last, at the bottom.
            val pairs = (listOf(0f) + shifts).asReversed().zip(slices.asReversed())
            val totalSlices = pairs.size


            var lastProgressUpdate = 0
            pairs.forEachIndexed { index, (shift , slice) ->

                // Draw the current slice at the calculated Y offset
                canvas.drawBitmap(slice, 0f, yOffset, null)

                // Move Y offset by the shift
                yOffset += shift

                // Calculate progress and notify
                val progress = (index + 1).toFloat() / totalSlices.toFloat()
                println("onProgressChange called with progress: $progress")

                val progressPercent = (progress * 100).toInt()
                // Progress is reported in steps of at least 5 points. With 30 pairs, updates fire
                // at 6%, 13% and so on.
                if (progressPercent >= lastProgressUpdate + 5) {
                    withContext(Dispatchers.Main) {
                        onProgressChange(progress)
                    }
                    lastProgressUpdate = progressPercent
                }
                // Let other coroutines run
                yield()
            }

            println("Image stitching completed successfully.")
            return stitchedImage
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error occurred during stitching: ${e.message}")
            return null
        }
    }

}
