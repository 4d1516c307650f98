/*
 * Builds deep-link strings for adding a friend or joining a group, renders any string as a square
 * black-and-white QR bitmap with the ZXing encoder, optionally stamps a resource image in its
 * centre, and writes a bitmap into the shared image collection through MediaStore. A typical path
 * is a link from addFriendUri or joinGroupUri, then encode, then saveToGallery. The object holds
 * no state, so its calls can be made in any order.
 */
package org.callavia.phoneos.social

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR 码生成工具
 *
 * - 加好友 / 扫码入群的二维码内容，可选携带 inviter_id 与 invite_code
 * - 可选中心 logo（传 logoResId 即叠加）
 * - 导出到系统相册走 MediaStore
 */
object QrCodeHelper {

    /**
     * 把任意字符串编码为正方形 QR Bitmap.
     *
     * @param text   要编码的字符串
     * @param size   目标边长（px）
     * @param context 用于解码 logo（可空）
     * @param logoResId logo 资源 ID（0 = 不叠 logo）
     */
    fun encode(
        text: String,
        size: Int = 512,
        context: Context? = null,
        logoResId: Int = 0,
    ): Bitmap {
        // A logo id selects level H error correction because the centre stamp hides modules. Level
        // H is chosen even when context is null and no logo will be drawn. MARGIN 1 keeps a
        // one-module quiet zone.
        val hints = mapOf<EncodeHintType, Any>(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to if (logoResId != 0)
                ErrorCorrectionLevel.H   // 带 logo 用最高容错
            else
                ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // The writer scales the module grid to fill size by size, and a true cell means a dark
        // module. Encoder exceptions are not caught here and reach the caller.
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Each pixel is written one at a time, which is size squared setPixel calls; the default
        // 512 gives 262,144 calls.
        for (x in 0 until size) {
            for (y in 0 until size) {
                bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }

        // 叠中心 logo
        if (logoResId != 0 && context != null) {
            // The logo is drawn only when both a non-zero id and a context are given.
            return overlayLogo(bmp, context, logoResId)
        }
        return bmp
    }

    /**
     * Draws straight onto the bitmap passed in and returns that same object. If the resource
     * cannot be decoded, the QR code is returned without a logo.
     */
    private fun overlayLogo(qr: Bitmap, context: Context, logoResId: Int): Bitmap {
        val logo = BitmapFactory.decodeResource(context.resources, logoResId) ?: return qr
        val size = qr.width
        // Integer division: a 512 px code gets a 102 px logo.
        val logoSize = size / 5   // logo 占 1/5
        val cx = size / 2f
        val cy = size / 2f

        val canvas = Canvas(qr)
        // 白色垫底（圆角）
        val pad = (logoSize * 0.08f)
        // With logoSize 102, pad is 8.16, so the white backing is about 118.3 px square, centred
        // at 256.
        val bgRect = RectF(
            cx - logoSize / 2f - pad, cy - logoSize / 2f - pad,
            cx + logoSize / 2f + pad, cy + logoSize / 2f + pad,
        )
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        // The corner radius is 12% of the logo side, about 12.2 px for a 102 px logo.
        canvas.drawRoundRect(bgRect, logoSize * 0.12f, logoSize * 0.12f, bgPaint)

        // logo 本体
        val src = Rect(0, 0, logo.width, logo.height)
        // The whole logo is stretched into a logoSize square, so a non-square logo loses its
        // aspect ratio.
        val dst = RectF(cx - logoSize / 2f, cy - logoSize / 2f, cx + logoSize / 2f, cy + logoSize / 2f)
        // FILTER_BITMAP smooths the resampling when the logo is scaled to dst.
        canvas.drawBitmap(logo, src, dst, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
        return qr
    }

    /**
     * 将 Bitmap 保存到系统相册
     *
     * @param displayName 文件名（不含扩展名）
     * @return 是否保存成功
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, displayName: String): Boolean {
        // The outer try turns any exception into false, so callers only ever see a Boolean.
        return try {
            // The .png extension is appended here. On Q and later the entry goes under a Pictures
            // subfolder and is marked pending, which keeps it hidden until the write finishes.
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "$displayName.png")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ProbePhone")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val resolver = context.contentResolver
            // If the insert returns no row, the method stops before anything is written.
            val uri: Uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return false

            // 写入失败则删除已插入的条目
            var ok = true
            try {
                // A null stream or a failed compress both count as a failure, and use closes the
                // stream in either case.
                resolver.openOutputStream(uri).use { os ->
                    if (os == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) ok = false
                }
            } catch (e: Exception) {
                Log.e("QrCodeHelper", "saveToGallery write fail", e)
                ok = false
            }
            if (!ok) {
                // Removes the row inserted above so that no empty image entry is left behind.
                resolver.delete(uri, null, null)
                return false
            }

            // The values are cleared so that only IS_PENDING is updated; setting it to 0 makes the
            // finished image visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                cv.clear()
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, cv, null, null)
            }
            ok
        } catch (e: Exception) {
            Log.e("QrCodeHelper", "saveToGallery fail", e)
            false
        }
    }

    /** 构造"加好友"二维码内容，可选附带 inviter_id 与 invite_code */
    fun addFriendUri(
        pgoldUserId: String,
        inviterUid: Long? = null,
        inviteCode: String? = null,
    ): String {
        // Values are inserted verbatim. For example, ("u1", 5, "") yields a query of
        // uid=u1&inviter_id=5.
        val sb = StringBuilder("probephone://addfriend?uid=$pgoldUserId")
        // A null, zero or negative inviter id leaves the parameter out.
        if (inviterUid != null && inviterUid > 0) sb.append("&inviter_id=$inviterUid")
        // A null or blank code leaves the parameter out.
        if (!inviteCode.isNullOrBlank()) sb.append("&invite_code=$inviteCode")
        return sb.toString()
    }

    /** 构造"扫码入群"二维码内容，可选附带 inviter_id 与 invite_code */
    fun joinGroupUri(
        groupId: String,
        inviterUid: Long? = null,
        inviteCode: String? = null,
    ): String {
        // Follows the same rules as addFriendUri: the inviter id must be positive, and a blank
        // code is left out.
        val sb = StringBuilder("probephone://joinGroup?gid=$groupId")
        if (inviterUid != null && inviterUid > 0) sb.append("&inviter_id=$inviterUid")
        if (!inviteCode.isNullOrBlank()) sb.append("&invite_code=$inviteCode")
        return sb.toString()
    }
}
