package com.aldavex.icebreaker.virtuallift

import android.os.Looper
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the Expo host's part for one run of the module, under Robolectric. Left out of the plain
 * test run; the README's start command starts it:
 *
 *     mvn -q test -Dtest=VirtualLiftExample -Dargs="car.mp4 0 2.5 0 60 320 120 car.jpg" [-Dcancel=true]
 *
 * The arguments are setUp's: video path, startTime and endTime in seconds, x, y, width, height
 * and fileName. With -Dcancel=true, cancel is called inside the first onSliceChange event.
 */
@RunWith(RobolectricTestRunner::class)
class VirtualLiftExample {
    @Test
    fun main() {
        val args = System.getProperty("args").trim().split(Regex("\\s+"))
        val cancelOnFirstSlice = System.getProperty("cancel").toBoolean()
        val context = RuntimeEnvironment.getApplication()

        // The module class, found as an Expo app finds it.
        val config = JSONObject(File("expo-module.config.json").readText())
        val moduleClass = config.getJSONObject("android").getJSONArray("modules").getString(0)
        val module = Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module
        val definition = module.definition()

        var imagePath: String? = null
        var ended = false
        var cancelled = false
        module.appContext = AppContext(context) { name, body ->
            println("event $name $body")
            when (name) {
                "onFinished" -> imagePath = body?.get("imagePath") as String
                "onError" -> ended = true
                "onSliceChange" -> if (cancelOnFirstSlice && !cancelled) {
                    cancelled = true
                    call(definition, "cancel")
                }
            }
        }

        val result = call(
            definition, "setUp", args[0], args[1].toDouble(), args[2].toDouble(), args[3].toDouble(),
            args[4].toDouble(), args[5].toDouble(), args[6].toDouble(), args[7]
        ) ?: return
        println("setUp returned $result")
        if (result != "success") return

        call(definition, "run")
        // VirtualLiftConstructor sends its events through Dispatchers.Main, the main looper.
        while (imagePath == null && !ended && !cancelled) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        if (cancelled) {
            val sliceDirectory = File(context.filesDir, "${File(args[7]).nameWithoutExtension}_slices")
            val waitUntil = System.currentTimeMillis() + 10_000
            while (sliceFiles(sliceDirectory) > 0 && System.currentTimeMillis() < waitUntil) {
                Thread.sleep(10)
            }
            shadowOf(Looper.getMainLooper()).idle()
            println("cancelled: ${sliceFiles(sliceDirectory)} slice files left")
        }
        imagePath?.let {
            // Robolectric deletes its files directory after the run.
            val copy = File(File(it).name).absoluteFile
            File(it).copyTo(copy, overwrite = true)
            println("image saved to $copy")
        }
    }

    private fun sliceFiles(directory: File) = directory.listFiles()?.size ?: 0

    /** Calls a function as JavaScript would; what it throws is printed as a rejected call. */
    private fun call(definition: ModuleDefinition, name: String, vararg args: Any?): Any? = try {
        definition.call(name, *args)
    } catch (e: Exception) {
        println("$name rejected: ${e.message}")
        null
    }
}
