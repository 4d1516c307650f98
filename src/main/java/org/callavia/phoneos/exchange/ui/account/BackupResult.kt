/*
 * Result of a backup attempt: success flag, message and optional payload.
 */
package org.callavia.phoneos.exchange.ui.account

data class BackupResult(val success: Boolean, val message: String, val backupPayload: String? = null)
