// Stand-in for OpenCV's Android loader, which loads the library from the app's package: here the
// native library comes from org.openpnp:opencv, which holds it for Linux x86_64 and ARMv8.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    /** Loads OpenCV's native library; true when it loaded, false when it failed. */
    @JvmStatic
    fun initDebug(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (e: Throwable) {
        e.printStackTrace()
        false
    }
}
