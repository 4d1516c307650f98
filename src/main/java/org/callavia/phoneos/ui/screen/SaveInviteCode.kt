package org.callavia.phoneos.ui.screen

import org.callavia.phoneos.social.getExchangeRepository

/**
 * Save a scanned invite code, ignoring any failure.
 */
internal suspend fun saveInviteCode(context: android.content.Context, invCode: String) {
    // runCatching swallows any exception, so a failed save never reaches the caller.
    runCatching { getExchangeRepository(context).saveInviteCode(invCode) }
}
