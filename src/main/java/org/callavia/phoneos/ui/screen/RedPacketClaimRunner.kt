/*
 * Runs a red-packet claim and publishes the outcome to Compose state: loading clears whatever
 * happens, then the claimed amount on success or an error message on failure.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import org.callavia.phoneos.social.OpenIMManager

internal suspend fun runRedPacketClaim(
    context: Context,
    manager: OpenIMManager,
    redpacketId: String,
    loading: MutableState<Boolean>,
    resultAmount: MutableState<Int?>,
    errClaimFailed: String,
    errorText: MutableState<String>,
) {
    val r = claimRedPacket(context, manager, redpacketId)
    loading.value = false
    if (r.isSuccess) {
        resultAmount.value = r.getOrThrow().first
    }
    // Uses errClaimFailed when the exception carries no message.
    r.exceptionOrNull()?.let { errorText.value = it.message ?: errClaimFailed }
}
