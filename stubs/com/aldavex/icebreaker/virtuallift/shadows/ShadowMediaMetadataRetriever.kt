// Stand-in for Android's platform video decoder, which decodes nothing under Robolectric: a
// shadow of MediaMetadataRetriever with the four members VideoSlices calls, handing the decoding
// on to jcodec (MP4 with H.264). Registered for every run in robolectric.properties.
package com.aldavex.icebreaker.virtuallift.shadows

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToLong
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.FileChannelWrapper
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.scale.ColorUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private var channel: FileChannelWrapper? = null
    private var grab: FrameGrab? = null

    @Implementation
    fun setDataSource(path: String) {
        release()
        try {
            channel = NIOUtils.readableChannel(File(path))
            grab = FrameGrab.createFrameGrab(channel)
        } catch (e: Exception) {
            release()
            throw IllegalArgumentException("Cannot open $path as a video: ${e.message}", e)
        }
    }

    /** Only the duration, in milliseconds, is known; other keys give null. */
    @Implementation
    fun extractMetadata(keyCode: Int): String? {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION) return null
        val meta = grab?.videoTrack?.meta ?: return null
        return (meta.totalDuration * 1000).roundToLong().toString()
    }

    /** The frame nearest [timeUs] at the picture's visible size, or null where none decodes. */
    @Implementation
    fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val grab = grab ?: return null
        val seconds = timeUs / 1_000_000.0
        var nearest: Bitmap? = null
        var nearestDistance = Double.MAX_VALUE
        try {
            // Frames come in decoding order from the key frame before the time. With B-frames a
            // frame may come after later ones, though never after more than MAX_REORDER of them.
            grab.seekToSecondSloppy(seconds)
            var later = 0
            while (later <= MAX_REORDER) {
                val frame = grab.nativeFrameWithMetadata ?: break
                if (frame.timestamp > seconds) later++
                val distance = abs(frame.timestamp - seconds)
                if (frame.picture != null && distance < nearestDistance) {
                    nearest = toBitmap(frame.picture)
                    nearestDistance = distance
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return nearest
    }

    @Implementation
    fun release() {
        channel?.close()
        channel = null
        grab = null
    }

    private fun toBitmap(picture: Picture): Bitmap {
        val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
        ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
        // jcodec keeps each 8-bit value less 128, and pads the picture to whole macroblocks: the
        // crop is the visible part.
        val data = rgb.getPlaneData(0)
        val width = picture.croppedWidth
        val height = picture.croppedHeight
        val pixels = IntArray(width * height) { i ->
            val at = ((picture.startY + i / width) * picture.width + picture.startX + i % width) * 3
            val r = data[at] + 128
            val g = data[at + 1] + 128
            val b = data[at + 2] + 128
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        const val MAX_REORDER = 4
    }
}
