package org.callavia.phoneos.openclaw.service

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Frames of the screen for the screen agent, read from the ImageReader of a MediaProjection. The user
 * allows the capture on the Chat screen; [ScreenCaptureService] then [start]s the projection, and until
 * it runs the manager is inactive and yields no frame.
 */
@Singleton
class ScreenCaptureManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private var imageReader: ImageReader? = null
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null

    val isActive: Boolean get() = imageReader != null

    /**
     * Starts the projection that the consent's result allows into an ImageReader, through a virtual
     * display of the screen's size. False when the system gives no projection for the result.
     */
    fun start(resultCode: Int, data: Intent): Boolean {
        stop()
        val projection = context.getSystemService(MediaProjectionManager::class.java)
            ?.getMediaProjection(resultCode, data) ?: return false
        val metrics = context.resources.displayMetrics
        val reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        // Android 14 asks for the callback before the display; a projection the system stops ends the capture.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (this@ScreenCaptureManager.projection === projection) stop()
            }
        }, Handler(Looper.getMainLooper()))
        virtualDisplay = projection.createVirtualDisplay(
            "screen-agent", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null,
        )
        this.projection = projection
        imageReader = reader
        return true
    }

    /** Ends the capture, if one runs. */
    fun stop() {
        val running = projection
        projection = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        running?.stop()
    }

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
