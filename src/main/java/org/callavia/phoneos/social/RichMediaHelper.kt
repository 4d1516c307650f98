/*
 * Prepares outgoing chat media and classifies incoming content codes. prepareImage runs on the IO
 * dispatcher. It decodes an image from a content URI, caps its longest side, and writes it as JPEG
 * to the cache directory. It also builds a small Base64 JPEG thumbnail and reports the stored
 * size. prepareVoiceMessage only checks that a recorded file exists and reads its length.
 * parseMediaType maps numeric codes to MediaType values.
 */
package org.callavia.phoneos.social

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 富媒体辅助工具
 *
 * ContentType 值对齐:
 * - 101 = text
 * - 102 = image
 * - 103 = voice
 * - 104 = video
 * - 105 = file
 * - 106 = at_text
 * - 110 = location
 */
object RichMediaHelper {
    private const val TAG = "RichMedia"
    /**
     * Upper bound in pixels for each side of the stored image.
     */
    private const val MAX_IMAGE_DIMENSION = 1920
    private const val IMAGE_QUALITY = 80
    /**
     * Upper bound in pixels for each side of the thumbnail.
     */
    private const val THUMBNAIL_SIZE = 200

    /**
     * 从 URI 读取图片，缩放后以 JPEG 存入缓存目录，并生成 Base64 缩略图
     * 返回 (本地路径, 缩略图 base64, width, height, size_bytes)，失败返回 null
     */
    suspend fun prepareImage(context: Context, uri: Uri): ImagePayload? = withContext(Dispatchers.IO) {
        try {
            // An unopenable URI yields null instead of throwing.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null
            // Decodes at full resolution; data that is not an image gives null.
            val original = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            if (original == null) return@withContext null

            // 缩放到最大 1920px
            val ratio = minOf(
                MAX_IMAGE_DIMENSION.toFloat() / original.width,
                MAX_IMAGE_DIMENSION.toFloat() / original.height,
                1.0f
            )
            // For example, 4000×3000 gives ratio min(0.48, 0.64, 1) = 0.48, which scales it to
            // 1920×1440. The 1.0 cap means smaller images are never enlarged.
            val scaled = if (ratio < 1.0f) {
                Bitmap.createScaledBitmap(
                    original,
                    (original.width * ratio).toInt(),
                    (original.height * ratio).toInt(),
                    true
                )
            } else original

            // 保存到缓存目录
            val cacheDir = context.cacheDir
            // The random UUID name keeps repeated calls from overwriting each other's files.
            val imgFile = File(cacheDir, "img_${UUID.randomUUID()}.jpg")
            FileOutputStream(imgFile).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fos)
            }

            // 生成缩略图
            val thumbRatio = minOf(
                THUMBNAIL_SIZE.toFloat() / scaled.width,
                THUMBNAIL_SIZE.toFloat() / scaled.height,
                1.0f
            )
            // For 1920×1440, thumbRatio is 200/1920 ≈ 0.104, giving 200×150. A copy is made even
            // when the ratio is 1.
            val thumb = Bitmap.createScaledBitmap(
                scaled,
                (scaled.width * thumbRatio).toInt(),
                (scaled.height * thumbRatio).toInt(),
                true
            )
            val thumbStream = ByteArrayOutputStream()
            // The thumbnail uses quality 60, lower than the stored image's 80.
            thumb.compress(Bitmap.CompressFormat.JPEG, 60, thumbStream)
            // NO_WRAP keeps the Base64 output on a single line with no line breaks.
            val thumbBase64 = Base64.encodeToString(thumbStream.toByteArray(), Base64.NO_WRAP)

            // scaled is recycled only when it is a separate bitmap, so original is not recycled
            // twice.
            if (scaled !== original) scaled.recycle()
            thumb.recycle()
            original.recycle()

            // width and height are those of the stored scaled image. fileSize is the JPEG file
            // length on disk.
            ImagePayload(
                filePath = imgFile.absolutePath,
                thumbnailBase64 = thumbBase64,
                width = scaled.width,
                height = scaled.height,
                fileSize = imgFile.length()
            )
        } catch (e: Exception) {
            // Any failure is logged with its message only and reported as null.
            Log.e(TAG, "prepareImage failed: ${e.message}")
            null
        }
    }

    /**
     * 准备语音消息元数据
     */
    fun prepareVoiceMessage(
        filePath: String,
        durationMs: Long
    ): VoicePayload? {
        // Returns null when the file is missing; durationMs is passed through without checks.
        val file = File(filePath)
        if (!file.exists()) return null
        return VoicePayload(
            filePath = filePath,
            durationMs = durationMs,
            fileSize = file.length()
        )
    }

    /**
     * 解析消息内容类型
     */
    fun parseMediaType(contentType: Int): MediaType = when (contentType) {
        // Any code not in the table above, including 107 to 109, maps to UNKNOWN.
        101 -> MediaType.TEXT
        102 -> MediaType.IMAGE
        103 -> MediaType.VOICE
        104 -> MediaType.VIDEO
        105 -> MediaType.FILE
        106 -> MediaType.AT_TEXT
        110 -> MediaType.LOCATION
        else -> MediaType.UNKNOWN
    }
}
