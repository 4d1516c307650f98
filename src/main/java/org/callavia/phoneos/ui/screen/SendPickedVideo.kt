/*
 * Copies a picked video into the cache directory on the IO dispatcher, reads its duration and
 * first frame there, and saves that frame as a JPEG thumbnail. It then sends both files through
 * OpenIMManager to either a user or a group, and adds the sent message to the list. Failures set
 * errorMessage to a string resource, but cancellation is rethrown.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.R
import org.callavia.phoneos.social.OpenIMManager

internal suspend fun sendPickedVideo(
    convType: Int,
    userId: String?,
    openIMManager: OpenIMManager,
    groupId: String?,
    context: Context,
    uri: Uri,
    errorMessage: MutableState<Pair<Int, String?>?>,
    messages: MutableState<List<Message>>
) {
    try {
        val (videoFile, thumbFile, durSec, mime) = withContext(Dispatchers.IO) {
            val ts = System.currentTimeMillis()
            val vf = File(context.cacheDir, "video_$ts.mp4")
            // If the stream cannot be opened, nothing is written, so the file is missing or empty.
            context.contentResolver.openInputStream(uri)?.use { inStream ->
                FileOutputStream(vf).use { outStream -> inStream.copyTo(outStream) }
            }
            val mt = context.contentResolver.getType(uri) ?: "video/mp4"
            val retriever = MediaMetadataRetriever()
            var durMs = 0L
            var thumb: Bitmap? = null
            try {
                retriever.setDataSource(vf.absolutePath)
                // A missing or non-numeric duration falls back to 0 ms.
                durMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                thumb = retriever.getFrameAtTime(0L)
            } catch (e: Throwable) {
                Log.w("IMChatScreen", "video metadata failed", e)
            } finally {
                runCatching { retriever.release() }
            }
            // This path is returned even when no frame was extracted, in which case no thumbnail
            // file is written.
            val tf = File(context.cacheDir, "thumb_$ts.jpg")
            thumb?.let { t ->
                FileOutputStream(tf).use { out -> t.compress(Bitmap.CompressFormat.JPEG, 80, out) }
            }
            // Duration is truncated to whole seconds, for example 2500 ms becomes 2.
            Quad(vf, tf, durMs / 1000, mt)
        }
        // The limit is 100 × 1024 × 1024 = 104,857,600 bytes.
        if (videoFile.length() > 100L * 1024 * 1024) {
            errorMessage.value = R.string.im_err_video_too_large to null
            videoFile.delete()
            thumbFile.delete()
            return
        }
        // Conversation type 1 is a single (one-to-one) chat
        val sent = if (convType == 1 && userId != null) {
            openIMManager.sendVideoMessage(videoFile.absolutePath, mime, durSec, thumbFile.absolutePath, userId = userId)
        } else {
            if (groupId == null) return
            openIMManager.sendVideoMessage(videoFile.absolutePath, mime, durSec, thumbFile.absolutePath, groupId = groupId)
        }
        if (sent != null) {
            // The sent message is appended and the whole list is sorted again by sortByTimeAsc.
            messages.value = sortByTimeAsc(messages.value + sent)
        }
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stops and is not reported as a failed send.
        throw e
    } catch (e: Exception) {
        Log.e("IMChatScreen", "Video send failed: ${e.message}", e)
        errorMessage.value = R.string.im_err_video_send_failed to null
    }
}
