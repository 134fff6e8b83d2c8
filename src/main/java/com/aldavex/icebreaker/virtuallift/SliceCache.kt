/*
 * Tracks the slice files written for one source image. saveSlice writes each slice into a folder
 * derived from imagePath, loadSlices decodes the saved files in order, and clean deletes them.
 * Failures are reported through onError, and save failures are also rethrown.
 */
package com.aldavex.icebreaker.virtuallift

import android.graphics.Bitmap
import java.io.File
import java.io.IOException

class SliceCache(private val imagePath: String, private val onError: (String) -> Unit) {
    private val slices = mutableListOf<File>()

    suspend fun saveSlice(bitmap: Bitmap): File {
        try {
            val sliceFilePath = FileUtilities.generateSliceFilePath(imagePath)
            val sliceFile = FileUtilities.saveBitmapAsImage(bitmap, sliceFilePath)
            slices.add(sliceFile)
            return sliceFile
        } catch (e: IOException) {
            e.printStackTrace()
            onError("Failed to save slice: ${e.message}")
            throw e
        }
    }

    /**
     * A file that decodes to null is dropped, so the result can be shorter than the list of saved
     * files.
     */
    fun loadSlices() = slices.mapNotNull {
        try {
            FileUtilities.loadBitmapFromFile(it)
        } catch (e: IOException) {
            e.printStackTrace()
            onError("Failed to load slice from file: ${it.absolutePath}, error: ${e.message}")
            null
        }
    }

    fun clean() {
        slices.forEach { file ->
            if (file.exists() && !file.delete()) {
                onError("Failed to delete slice file: ${file.absolutePath}")
            }
        }
        // The list is cleared even when a deletion fails, so any file that failed to delete is no
        // longer tracked.
        slices.clear()
    }
}
