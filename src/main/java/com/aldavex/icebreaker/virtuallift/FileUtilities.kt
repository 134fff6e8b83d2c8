package com.aldavex.icebreaker.virtuallift

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileUtilities {

    /**
     * Gets the base directory for storing documents.
     * This uses the app-specific files directory.
     */
    private fun getDocumentsDirectory(context: Context): File {
        return context.filesDir
    }

    /**
     * Generates the full file path for storing or accessing an image.
     * @param context Application context.
     * @param imageName The name of the image file.
     * @return Absolute path of the file.
     */
    fun getFilePath(context: Context, imageName: String): String {
        val baseDirectory = getDocumentsDirectory(context)
        val file = File(baseDirectory, imageName)
        return file.absolutePath
    }

    /**
     * Generates a file path for a slice based on the original image path.
     * @param imagePath The original image file path.
     * @return The file path for the slice.
     */
    fun generateSliceFilePath(imagePath: String): String {
        val file = File(imagePath)
        // Slices go in a folder beside the image, e.g. /x/car.jpg gives /x/car_slices/.
        val sliceDirectory = File(file.parent, "${file.nameWithoutExtension}_slices")
        if (!sliceDirectory.exists()) {
            sliceDirectory.mkdirs()
        }
        // The name comes from the millisecond clock, so two calls in the same millisecond return
        // the same path.
        val sliceFileName = "slice_${System.currentTimeMillis()}.jpg"
        return File(sliceDirectory, sliceFileName).absolutePath
    }

    /**
     * Saves a bitmap to the specified path.
     * @param bitmap The bitmap to save.
     * @param outputPath The path to save the bitmap.
     * @return The saved file.
     */
    suspend fun saveBitmapAsImage(bitmap: Bitmap, outputPath: String): File = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO, so this can be called from the main thread.
        val file = File(outputPath)
        file.parentFile?.let { parentDir ->
            if (!parentDir.exists()) {
                parentDir.mkdirs()
            }
        }

        // use closes the stream even if compress throws, and returns compress's Boolean.
        val success = FileOutputStream(file).use { fileOutputStream ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
        }
        // The stream has already created or truncated the file, so a failed compress still leaves
        // a file at this path.
        if (!success) {
            throw IOException("Failed to compress and save bitmap to $outputPath")
        }

        file
    }


    /**
     * Loads a bitmap from the specified file.
     * @param file The file to load.
     * @return The loaded bitmap.
     */
    @Throws(IOException::class)
    fun loadBitmapFromFile(file: File): Bitmap? {
        // decodeFile returns null rather than throwing when the file is missing or cannot be
        // decoded.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    @Throws(IOException::class)
    fun saveJPEG(image: Bitmap, file: File, compressionQuality: Int = 85) {
        // Unlike saveBitmapAsImage, this does not create parent directories, and its default
        // quality is 85 rather than 90.
        file.outputStream().use { fileOutputStream ->
            if (!image.compress(Bitmap.CompressFormat.JPEG, compressionQuality, fileOutputStream)) {
                throw IOException("Failed to compress and save the image.")
            }
        }
    }
}
