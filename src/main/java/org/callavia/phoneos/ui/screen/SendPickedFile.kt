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
 * Read the picked file's name and size, enforce local guards (extension whitelist,
 * 50 MB size limit), copy it to a temp file, call [OpenIMManager.sendFileMessage],
 * and add the sent message to [messages], sorted by time.
 * Surfaces errors via the shared `(msgResId, fmt)` Pair.
 * Called from the file picker's `onResult` callback.
 */
internal suspend fun sendPickedFile(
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
        // Resolve display name and size
        val (fileName, sizeBytes) = withContext(Dispatchers.IO) { queryFileInfo(context, uri) }

        // Local format guard
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // Matching is on the lowercased text after the last dot, so "Report.PDF" passes; a name
        // without a dot yields an empty extension and is rejected.
        val whitelist = setOf(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt",
            "pptx", "txt", "md", "zip", "rar", "7z", "csv"
        )
        if (ext !in whitelist) {
            errorMessage.value = Pair(R.string.im_err_unsupported_file_format, ext)
            return
        }

        // Local size guard (50 MB)
        if (sizeBytes > 52428800L) {
            // 52428800 is 50 × 1024 × 1024 bytes; a file of exactly that size is still accepted.
            errorMessage.value = Pair(R.string.im_err_file_too_large, null)
            return
        }

        // Copy into a temp file so it can be sent by path
        val tempFile = withContext(Dispatchers.IO) {
            copyPickedFileToCache(context, fileName, uri)
        }

        // convType 1 is a one-to-one chat
        val sent = when {
            // With neither a usable user ID nor a group ID, nothing is sent and no error is shown.
            convType == 1 && userId != null ->
                openIMManager.sendFileMessage(tempFile.absolutePath, fileName, recvID = userId)
            groupId != null ->
                openIMManager.sendFileMessage(tempFile.absolutePath, fileName, groupID = groupId)
            else -> null
        }

        // Display sent message immediately
        if (sent != null) {
            // The list is re-sorted after appending so the new message lands by its time.
            messages.value = sortByTimeAsc(messages.value + sent)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("IMChatScreen", "File send failed: ${e.message}", e)
        // Failures while querying, copying or sending all surface as the same generic error.
        errorMessage.value = Pair(R.string.im_err_file_send_failed, null)
    }
}
