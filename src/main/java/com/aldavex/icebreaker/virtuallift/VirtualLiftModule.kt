/*
 * Exposes a video-to-image job to JavaScript as an Expo module named VirtualLift, with three
 * functions and four events. setUp checks its arguments, resolves the video file, converts seconds
 * to microseconds, builds a crop rectangle and stores a new VirtualLiftConstructor. That
 * constructor's callbacks forward its progress, slice, finish and error reports to JavaScript as
 * events. run and cancel only act on the stored instance, so setUp must succeed first, and each
 * successful setUp replaces the previous instance.
 */
package com.aldavex.icebreaker.virtuallift

import android.graphics.Rect
import android.net.Uri
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlin.math.roundToLong

class VirtualLiftModule: Module() {
    /**
     * Stays null until setUp succeeds; run and cancel both read it.
     */
    private var virtualLiftConstructor: VirtualLiftConstructor? = null

    override fun definition() = ModuleDefinition {
        Name("VirtualLift")
    
        // onSliceChange, onProgressChange and onFinished are fired only from the constructor
        // callbacks wired up in setUp; onError is fired both there and directly by this module.
        Events("onSliceChange", "onProgressChange", "onFinished", "onError")

        Function("setUp") { videoUrl: String, startTime: Double, endTime: Double, x: Double, y: Double, width: Double, height: Double, fileName: String ->
            try {
                // A failed require throws IllegalArgumentException, which is caught so the caller
                // gets an onError event and the "failed" return value rather than an exception.
                require(startTime >= 0) { "startTime must be non-negative." }
                require(endTime >= startTime) { "endTime must be greater than or equal to startTime." }
            } catch (e: IllegalArgumentException) {
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to e.message))
                return@Function "failed"
            }

            println("Calling setup with videoUrl: $videoUrl")
            val reactContext = this@VirtualLiftModule.appContext.reactContext ?: run {
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to "Context is not available"))
                return@Function "failed"
            }
    
            val sourceUri = Uri.parse(videoUrl)
            val sourceFile = if (sourceUri?.scheme == "file") {
                File(sourceUri.path ?: videoUrl)
            } else {
                File(videoUrl)
            }
    
            if (!sourceFile.exists()) {
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to "Video file does not exist at the provided URL."))
                return@Function "failed"
            }
            
            val precision = 1_000_000
            // Seconds become rounded microseconds, so 1.5 becomes 1_500_000.
            val firstFrameMicroSeconds = (startTime * precision).roundToLong()
            val lastFrameMicroSeconds = (endTime * precision).roundToLong()
    
            // Only left and top are clamped to zero, and right and bottom come from the unclamped
            // sums. For x = -10 and width = 100, left is 0 and right is 90; toInt truncates
            // fractions.
            val carCroppingRectangle = Rect(
                x.toInt().coerceAtLeast(0),
                y.toInt().coerceAtLeast(0),
                (x + width).toInt(),
                (y + height).toInt()
            )

            val imageOutputPath = FileUtilities.getFilePath(reactContext, fileName)
    
            virtualLiftConstructor = VirtualLiftConstructor(
                context = reactContext,
                videoPath = sourceFile.absolutePath,
                startTimeUs = firstFrameMicroSeconds,
                endTimeUs = lastFrameMicroSeconds,
                cropRect = carCroppingRectangle,
                imagePath = imageOutputPath,
                onFinish = { this@VirtualLiftModule.sendEvent("onFinished", mapOf("imagePath" to it)) },
                onSliceChange = { this@VirtualLiftModule.sendEvent("onSliceChange", mapOf("sliceFile" to it?.absolutePath)) },
                onProgressChange = { this@VirtualLiftModule.sendEvent("onProgressChange", mapOf("progress" to it)) },
                onError = { this@VirtualLiftModule.sendEvent("onError", mapOf("message" to it)) }
            )

            if (virtualLiftConstructor == null) {
                println("Failed to initialize VirtualLiftConstructor")
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to "Failed to initialize VirtualLiftConstructor"))
                return@Function "failed"
            }
            println("VirtualLiftConstructor initialized successfully")
            return@Function "success"
        }

        Function("run") {
            // Without setUp, JavaScript receives an onError event and the call also fails with
            // IllegalStateException.
            val constructor = virtualLiftConstructor ?: run {
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to "VirtualLiftConstructor is not initialized. Call setUp first."))
                throw IllegalStateException("VirtualLiftConstructor is not initialized. Call setUp first.")
            }
            // Returns whatever the constructor's run returns.
            return@Function constructor.run()
        }

        Function("cancel") {
            val constructor = virtualLiftConstructor ?: run {
                this@VirtualLiftModule.sendEvent("onError", mapOf("message" to "VirtualLiftConstructor is not initialized. Call setUp first."))
                throw IllegalStateException("VirtualLiftConstructor is not initialized. Call setUp first.")
            }
            return@Function constructor.cancel()
        }
    }



}
