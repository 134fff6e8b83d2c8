/*
 * Samples frames from a video file at a fixed rate between optional start and end times, crops
 * each one to cropRect and exposes them as a lazy Sequence of Bitmaps. The constructor opens a
 * retriever once to read the duration, check the bounds and precompute every timestamp. Each call
 * to iterator() opens its own retriever and decodes frames only on demand. hasNext decodes ahead
 * into a one-slot buffer and next hands that slot out. close releases the retriever and cancels
 * the IO scope, so callers should close each iterator when they are done.
 */
package com.aldavex.icebreaker.virtuallift

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class VideoSlices(
    private val videoPath: String,
    private val startTimeUs: Long? = null,
    private val endTimeUs: Long? = null,
    val cropRect: Rect,
    private val frameRate: Int = 5
) : Sequence<Bitmap> {

    private val frameTimesUs: List<Long>

    init {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration metadata is in milliseconds. If it is missing or unparsable the total
            // becomes 0, and then only a start and end of 0 pass the checks below.
            val videoTotalDurationUs = (durationStr?.toLongOrNull() ?: 0) * 1000

            val actualStartUs = startTimeUs ?: 0L
            val actualEndUs = endTimeUs ?: videoTotalDurationUs

            require(actualStartUs in 0..videoTotalDurationUs) {
                "startTimeUs is out of video duration bounds."
            }
            require(actualEndUs in actualStartUs..videoTotalDurationUs) {
                "endTimeUs is out of video duration bounds."
            }

            // With frameRate 5 the interval is 200_000 µs, so the range 0 to 1_000_000 yields six
            // timestamps, with the end included. A frameRate of 0 throws ArithmeticException here.
            val frameIntervalUs = 1_000_000L / frameRate
            // The list always holds at least the start time, even when start equals end.
            frameTimesUs = generateSequence(actualStartUs) { time ->
                (time + frameIntervalUs).takeIf { it <= actualEndUs }
            }.toList()
        } finally {
            retriever.release()
        }
    }

    val totalFrames: Int
        get() = frameTimesUs.size

    override fun iterator(): CloseableIterator<Bitmap> {
        return VideoSlicesIterator(this)
    }

    class VideoSlicesIterator(
        private val videoSlices: VideoSlices
    ) : CloseableIterator<Bitmap> {
        private var currentIndex = 0
        private val retriever = MediaMetadataRetriever()
        /**
         * SupervisorJob keeps one failed decode from cancelling the whole scope.
         */
        private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        private var isClosed = false
        private var nextSlice: Bitmap? = null

        init {
            retriever.setDataSource(videoSlices.videoPath)
        }

        override fun hasNext(): Boolean {
            // Frames are decoded ahead, so one that fails or crops to nothing is skipped before
            // hasNext answers.
            while (nextSlice == null && currentIndex < videoSlices.frameTimesUs.size && !isClosed) {
                nextSlice = decodeNextSlice()
            }
            return nextSlice != null && !isClosed
        }

        override fun next(): Bitmap {
            if (!hasNext()) {
                throw NoSuchElementException("No more video frames available or iterator is closed.")
            }
            // Clearing the slot makes the next hasNext decode a fresh frame.
            return nextSlice!!.also { nextSlice = null }
        }

        private fun decodeNextSlice(): Bitmap? {
            val frameTimeUs = videoSlices.frameTimesUs[currentIndex]
            currentIndex++

            val bitmapDeferred = coroutineScope.async {
                retriever.getFrameAtTime(frameTimeUs, MediaMetadataRetriever.OPTION_CLOSEST)
            }

            // runBlocking blocks the caller until the IO decode finishes, so frames are still
            // fetched one at a time.
            val fullFrameBitmap = runBlocking { bitmapDeferred.await() }

            if (fullFrameBitmap == null) {
                println("Warning: Error decoding video frame at time: $frameTimeUs µs. Skipping frame.")
                return null
            }

            // For example, a crop of (100,0,300,200) on a 200x150 frame becomes (100,0,200,150).
            val safeCropRect = adjustCropRect(fullFrameBitmap.width, fullFrameBitmap.height, videoSlices.cropRect)

            return if (safeCropRect.width() > 0 && safeCropRect.height() > 0) {
                Bitmap.createBitmap(
                    fullFrameBitmap,
                    safeCropRect.left,
                    safeCropRect.top,
                    safeCropRect.width(),
                    safeCropRect.height()
                ).also {
                    // createBitmap may hand back the source itself when the crop covers the whole frame
                    if (it !== fullFrameBitmap && !fullFrameBitmap.isRecycled) {
                        fullFrameBitmap.recycle()
                    }
                }
            } else {
                println("Warning: Invalid crop dimensions after adjustment at time: $frameTimeUs µs. Skipping frame.")
                null
            }
        }

        // Clamps the crop rectangle to the bitmap bounds.
        private fun adjustCropRect(bitmapWidth: Int, bitmapHeight: Int, cropRect: Rect): Rect {
            // Each edge is clamped on its own, so an inverted or off-frame crop can end up with
            // zero or negative width, and the check below then skips that frame.
            val left = cropRect.left.coerceIn(0, bitmapWidth)
            val top = cropRect.top.coerceIn(0, bitmapHeight)
            val right = cropRect.right.coerceIn(0, bitmapWidth)
            val bottom = cropRect.bottom.coerceIn(0, bitmapHeight)
            return Rect(left, top, right, bottom)
        }

        override fun close() {
            // Repeated calls do nothing. Once closed, hasNext returns false even if a slice is
            // still buffered.
            if (!isClosed) {
                retriever.release()
                coroutineScope.cancel()
                isClosed = true
            }
        }

        fun remove() {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
