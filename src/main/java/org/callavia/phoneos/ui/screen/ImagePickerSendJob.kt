/*
 * Sends picked images one at a time, in list order. Each URI is copied to a cache file off the
 * main thread, then sent through OpenIMManager to either a single-chat peer or a group. Any
 * returned message is added to the shared messages state. A failed image is logged and reported
 * through errorMessage, and the loop moves on to the next URI.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.callavia.phoneos.R
import org.callavia.phoneos.social.OpenIMManager

/**
 * Background send job for image picker: iterates over URIs, copies each to temp file,
 * sends via OpenIM, and appends the result to messages.
 */
internal class ImagePickerSendJob(
    private val uris: List<Uri>,
    private val convType: Int,
    private val userId: String?,
    private val openIMManager: OpenIMManager,
    private val groupId: String?,
    private val context: Context,
    private val messages: MutableState<List<Message>>,
    private val errorMessage: MutableState<Pair<Int, String?>?>,
) {
    suspend fun run() {
        uris.forEachIndexed { idx, uri ->
            try {
                // The index is passed to copyImageToCache along with the URI.
                val f = withContext(Dispatchers.IO) {
                    context.copyImageToCache(uri, idx)
                }
                // Single chat needs both convType 1 and a userId. For example, convType 1 with a
                // null userId but a groupId set sends to the group instead.
                val msg = if (convType == 1 && userId != null) {
                    openIMManager.sendImageMessage(
                        sourcePicturePath = f.absolutePath,
                        recvID = userId
                    )
                } else if (groupId != null) {
                    openIMManager.sendImageMessage(
                        sourcePicturePath = f.absolutePath,
                        groupID = groupId
                    )
                } else {
                    // Neither a single-chat peer nor a group to send to.
                    null
                }
                if (msg != null) {
                    // The whole list is replaced, not mutated, so observers of the state see a new
                    // value.
                    messages.value = sortByTimeAsc(messages.value + msg)
                }
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot swallow cancellation and keep
                // sending.
                throw e
            } catch (e: Exception) {
                Log.e("IMChatScreen", "Image send failed (idx=$idx): ${e.message}", e)
                // Each failure overwrites the previous one, so only the latest error is kept.
                errorMessage.value = R.string.im_err_image_send_failed to null
            }
        }
    }
}
