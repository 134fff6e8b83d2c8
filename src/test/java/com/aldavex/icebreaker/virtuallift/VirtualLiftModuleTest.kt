/*
 * Drives VirtualLiftModule through the test host's ModuleDefinition.call and records every event
 * it sends. The tests cover setUp's argument checks, a full run that stitches the test video's
 * slices into one image, and a cancel made inside the first slice event. Each waits by turning
 * Robolectric's main looper until the wanted events arrive, since the module's events are
 * delivered there.
 */
package com.aldavex.icebreaker.virtuallift

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VirtualLiftModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
    private var onEvent: (String, Map<String, Any?>?) -> Unit = { _, _ -> }
    /**
     * Each test gets a fresh module whose events are both recorded in order and passed to onEvent,
     * which a test may replace to act when an event arrives.
     */
    private val module = VirtualLiftModule().apply {
        appContext = AppContext(context) { name, body ->
            events += name to body
            onEvent(name, body)
        }
    }
    private val definition = module.definition()

    // Crop 140x60 of the 160x120 frames; 0.8 s at VirtualLiftConstructor's 15 frames a second
    // gives 13 slices, so 12 shifts of 2 video frames each.
    private fun setUp(video: String = TestVideo.path, startTime: Double = 0.0, endTime: Double = 0.8) =
        definition.call("setUp", video, startTime, endTime, 10.0, 20.0, 140.0, 60.0, "car.jpg")

    private fun events(name: String) = events.filter { it.first == name }.map { it.second }

    /**
     * Work posted to the main looper runs when it is idled here; the 60 s deadline ends the wait
     * so a stuck run fails on the asserts instead of hanging.
     */
    private fun turnMainLooperUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The directory name follows setUp's fileName car.jpg without its extension; a missing
     * directory counts as zero files.
     */
    private fun sliceFiles() = File(context.filesDir, "car_slices").listFiles()?.size ?: 0

    @Test
    fun setUpChecksItsInputAndRunAndCancelNeedIt() {
        for (function in listOf("run", "cancel")) {
            // Before any setUp both calls throw, and the same message also goes out as onError.
            val error = assertThrows(IllegalStateException::class.java) { definition.call(function) }
            assertEquals("VirtualLiftConstructor is not initialized. Call setUp first.", error.message)
            assertEquals(error.message, events("onError").last()!!["message"])
        }
        // Bad input makes setUp return failed instead of throwing, with the reason sent as
        // onError.
        assertEquals("failed", setUp(startTime = 0.5, endTime = 0.4))
        assertEquals("endTime must be greater than or equal to startTime.", events("onError").last()!!["message"])
        assertEquals("failed", setUp(video = File(context.filesDir, "none.mp4").path))
        assertEquals("Video file does not exist at the provided URL.", events("onError").last()!!["message"])
        assertEquals("success", setUp())
    }

    @Test
    fun runStitchesTheSlicesIntoOneImage() {
        val missingSlices = mutableListOf<Any>()
        // Records any slice whose file is already gone when its onSliceChange event is handled.
        onEvent = { name, body ->
            val slice = body?.get("sliceFile")
            if (name == "onSliceChange" && slice != null && !File(slice as String).exists()) missingSlices += slice
        }
        assertEquals("success", setUp())
        definition.call("run")
        turnMainLooperUntil { events.any { it.first == "onFinished" || it.first == "onError" } }

        assertEquals(emptyList<Any>(), events("onError"))
        val slices = events("onSliceChange").map { it!!["sliceFile"] }
        assertEquals(13, slices.size)
        // The 13th slice event carries no file.
        assertNull(slices.last())
        assertEquals(emptyList<Any>(), missingSlices)
        assertEquals(1.0f, events("onProgressChange").last()!!["progress"])
        val image = BitmapFactory.decodeFile(events("onFinished").single()!!["imagePath"] as String)
        assertEquals(140, image.width)
        // 60 + 12 × 2 × 4 = 156 rows, allowing 3 either way for the stitching.
        val expectedHeight = 60 + 12 * 2 * TestVideo.SPEED
        assertTrue("height ${image.height}", image.height in expectedHeight - 3..expectedHeight + 3)
        // The first slice fills the bottom rows, red and green summing near 255 before enhancing.
        val bottomRow = IntArray(image.width).also { image.getPixels(it, 0, image.width, 0, image.height - 1, image.width, 1) }
        assertTrue(bottomRow.map { Color.red(it) + Color.green(it) }.average() > 128)
    }

    @Test
    fun cancelInsideTheFirstSliceEventStopsTheRunAndCleansTheSlices() {
        onEvent = { name, _ -> if (name == "onSliceChange") definition.call("cancel") }
        assertEquals("success", setUp())
        definition.call("run")
        // Done once an event has come and the slice directory is empty or gone.
        turnMainLooperUntil { events.isNotEmpty() && sliceFiles() == 0 }
        // Time for a run that was not stopped to send more.
        val waitUntil = System.currentTimeMillis() + 1_000
        turnMainLooperUntil { System.currentTimeMillis() > waitUntil }

        // The cancelled run sent no further slice event and never finished.
        assertEquals(1, events("onSliceChange").size)
        assertEquals(emptyList<Any>(), events("onFinished"))
        assertEquals(0, sliceFiles())
    }
}
