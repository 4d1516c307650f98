/*
 * Logs the outcome of marking one conversation read; a failure is logged as a warning and
 * otherwise ignored, and no caller is resumed.
 */
package org.callavia.phoneos.social

import android.util.Log

import io.openim.android.sdk.listener.OnBase

internal class MarkConversationReadCallback(private val conversationId: String) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        Log.w("OpenIMManager", "markMessageAsReadByConID failed ($code), ignoring")
    }
    override fun onSuccess(data: String?) {
        Log.d("OpenIMManager", "markConversationRead success: $conversationId")
    }
}
