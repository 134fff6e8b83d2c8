/*
 * Loads the OpenCV native library at most once per process, with double-checked locking so that
 * concurrent callers wait for the first load.
 */
package com.aldavex.icebreaker.virtuallift

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.opencv.android.OpenCVLoader

object OpenCVInitializer {
    private val initialized = AtomicBoolean(false) // thread-safe initialization flag

    fun init(context: Context): Boolean {
        if (!initialized.get()) {
            synchronized(this) {
                if (!initialized.get()) {
                    // A failed load throws and leaves the flag false, so a later call tries again.
                    if (!OpenCVLoader.initDebug()) {
                        throw RuntimeException("Failed to initialize OpenCV")
                    }
                    initialized.set(true)
                }
            }
        }
        return initialized.get()
    }
}
