package com.aldavex.icebreaker.virtuallift

import java.io.File
import kotlin.random.Random
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

/** A 1 s H.264 MP4 at 30 fps, made with jcodec, whose picture moves down [SPEED] pixels a frame. */
object TestVideo {
    const val WIDTH = 160
    const val HEIGHT = 120
    const val FRAMES = 30
    const val SPEED = 4

    val path: String by lazy {
        val file = File.createTempFile("video", ".mp4").apply { deleteOnExit() }
        val encoder = SequenceEncoder.createSequenceEncoder(file, 30)
        // A tall picture of random 8x8 blocks; frame f shows it from row SPEED * (FRAMES - f).
        val random = Random(1)
        val blocks = Array((HEIGHT + SPEED * FRAMES) / 8 + 1) { IntArray(WIDTH / 8) { random.nextInt(256) } }
        for (frame in 0 until FRAMES) {
            val picture = Picture.create(WIDTH, HEIGHT, ColorSpace.RGB)
            val data = picture.getPlaneData(0)
            for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                val value = blocks[(y + SPEED * (FRAMES - frame)) / 8][x / 8]
                // jcodec keeps each 8-bit value less 128.
                data[(y * WIDTH + x) * 3] = (value - 128).toByte()
                data[(y * WIDTH + x) * 3 + 1] = (127 - value).toByte()
                data[(y * WIDTH + x) * 3 + 2] = (-128).toByte()
            }
            encoder.encodeNativeFrame(picture)
        }
        encoder.finish()
        file.path
    }
}
