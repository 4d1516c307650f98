/*
 * Sends a group red packet with the current currency and greeting values and reflects the outcome
 * into UI state. On success the returned id and balance go to onSent before onDismiss runs; on
 * failure an error message is set.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.OpenIMManager

internal suspend fun runRedPacketSend(
    context: Context,
    manager: OpenIMManager,
    groupId: String,
    totalAmt: Int,
    cnt: Int,
    currency: MutableState<String>,
    greeting: MutableState<String>,
    sending: MutableState<Boolean>,
    onSent: (String, String) -> Unit,
    onDismiss: () -> Unit,
    errSendFailed: String,
    errorText: MutableState<String>,
) {
    val r =
        sendRedPacket(
            context,
            manager,
            groupId,
            totalAmt,
            cnt,
            currency.value,
            greeting.value,
        )
    // Cleared before branching so the sending flag resets on both success and failure.
    sending.value = false
    if (r.isSuccess) {
        val (id, balance) = r.getOrThrow()
        onSent(id, balance)
        onDismiss()
    }
    r.exceptionOrNull()?.let { errorText.value = it.message ?: errSendFailed }
}
