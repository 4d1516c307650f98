/*
 * The two modes a backup flow can run in: create or restore.
 */
package org.callavia.phoneos.exchange.ui.account

enum class BackupMode { CREATE, RESTORE }
