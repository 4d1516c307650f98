/*
 * Asks through the manager's proxy to join a fixed group ID with a fixed reason. Any throwable
 * from the call is caught and logged as a warning and is never rethrown.
 */
package org.callavia.phoneos.ui.screen

import android.util.Log

import org.callavia.phoneos.social.OpenIMManager

suspend fun autoJoinOfficialGroup(openIMManager: OpenIMManager) {
    try {
        openIMManager.applyJoinGroupViaProxy(
            "2024728565",
            "auto-join via SocialScreen connect",
        )
    } catch (e: Throwable) {
        // Failures are only logged
        Log.w("SmileIM", "auto-join official ProAI group failed (silent): ${e.message}")
    }
}
