/*
 * Runs VideoSlices over the generated 1 s, 160x120 test video with a last argument of 5, checking
 * the frame count for a time range, the errors for times past the end, and the clamping of the
 * crop.
 */
package com.aldavex.icebreaker.virtuallift

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoSlicesTest {
    private val wholeFrame = Rect(0, 0, TestVideo.WIDTH, TestVideo.HEIGHT)

    private fun slices(startUs: Long?, endUs: Long?, crop: Rect = wholeFrame) =
        VideoSlices(TestVideo.path, startUs, endUs, crop, 5)

    @Test
    fun frameTimesRunFromTheStartInFrameRateStepsAndIncludeTheEndOnAStep() {
        // In steps of 0.2 s, 0 to 1 s gives 0, 0.2 … 1.0, six times, while from 0.1 s the times
        // 0.1 to 0.9 give five.
        assertEquals(6, slices(0, 1_000_000).totalFrames)
        assertEquals(5, slices(100_000, 1_000_000).totalFrames)
        assertEquals(6, slices(null, null).totalFrames)
    }

    @Test
    fun timesOutsideTheDurationThrow() {
        assertEquals(
            "startTimeUs is out of video duration bounds.",
            assertThrows(IllegalArgumentException::class.java) { slices(1_500_000, null) }.message
        )
        assertEquals(
            "endTimeUs is out of video duration bounds.",
            assertThrows(IllegalArgumentException::class.java) { slices(0, 1_000_001) }.message
        )
    }

    @Test
    fun cropIsClampedToTheFrameAndAnEmptyCropSkipsFrames() {
        // A 100..400 crop is clamped to 100..160 by 100..120, a 60x20 slice.
        slices(0, 0, Rect(100, 100, 400, 400)).iterator().use {
            val slice = it.next()
            assertEquals(TestVideo.WIDTH - 100, slice.width)
            assertEquals(TestVideo.HEIGHT - 100, slice.height)
        }
        // Every frame is skipped, so there is none to give.
        slices(0, 200_000, Rect(TestVideo.WIDTH, 0, 300, 50)).iterator().use {
            assertFalse(it.hasNext())
            assertThrows(NoSuchElementException::class.java) { it.next() }
        }
    }
}
