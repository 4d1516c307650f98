package org.callavia.phoneos.openclaw.service

import android.content.Context
import android.graphics.Bitmap
import android.media.ImageReader
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Frames of the screen for the screen agent, read from the ImageReader of a MediaProjection. Nothing in
 * the app starts a projection yet (it needs the user's consent through the system dialog), so until one
 * is attached the manager is inactive and yields no frame.
 */
@Singleton
class ScreenCaptureManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var imageReader: ImageReader? = null

    val isActive: Boolean get() = imageReader != null

    /** The latest frame, scaled down to fit maxW × maxH with its aspect kept; null when inactive. */
    fun captureAndScale(maxW: Int, maxH: Int): Bitmap? {
        val image = imageReader?.acquireLatestImage() ?: return null
        val frame = image.use {
            val plane = it.planes[0]
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, it.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            Bitmap.createBitmap(padded, 0, 0, it.width, it.height).also { cropped ->
                if (cropped !== padded) padded.recycle()
            }
        }
        val scale = minOf(1f, maxW.toFloat() / frame.width, maxH.toFloat() / frame.height)
        if (scale >= 1f) return frame
        val scaled = Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)
        frame.recycle()
        return scaled
    }
}
