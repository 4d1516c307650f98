/*
 * Drives wallet backup and restore by calling WalletBackupManager inside viewModelScope coroutines
 * and publishing each outcome as a BackupUiState. Each action first sets a loading state. It then
 * replaces that with a success result, a fixed error text when the manager returns null, or the
 * thrown exception's message. Both actions write to the same flow, so when they overlap, the one
 * that finishes last decides what is shown.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.callavia.phoneos.wallet.WalletBackupManager

@HiltViewModel
class WalletBackupViewModel @Inject constructor(
    private val backupManager: WalletBackupManager
) : ViewModel() {

    /**
     * Only this class writes this flow; observers get the read-only uiState below.
     */
    private val _uiState = MutableStateFlow(BackupUiState())
    val uiState: StateFlow<BackupUiState> = _uiState.asStateFlow()

    fun createBackup(pin: String) {
        viewModelScope.launch {
            _uiState.value = BackupUiState(isLoading = true)
            try {
                val payload = backupManager.createEncryptedBackup(pin)
                // A null payload is reported as nothing to back up, not as a thrown failure.
                if (payload != null) {
                    _uiState.value = BackupUiState(
                        result = BackupResult(
                            success = true,
                            message = "Backup created successfully",
                            backupPayload = payload
                        )
                    )
                } else {
                    _uiState.value = BackupUiState(
                        error = "No mnemonic found to backup"
                    )
                }
            } catch (e: Exception) {
                // e.message can be null, in which case the error state carries no text.
                _uiState.value = BackupUiState(
                    error = e.message
                )
            }
        }
    }

    fun restoreBackup(payload: String, pin: String) {
        viewModelScope.launch {
            _uiState.value = BackupUiState(isLoading = true)
            try {
                val address = backupManager.restoreFromBackup(payload, pin)
                if (address != null) {
                    _uiState.value = BackupUiState(
                        result = BackupResult(
                            success = true,
                            message = "Wallet restored: $address"
                        )
                    )
                } else {
                    // One message covers both a wrong PIN and a damaged payload, since a null
                    // address does not tell them apart.
                    _uiState.value = BackupUiState(
                        error = "Restore failed — wrong PIN or corrupted backup"
                    )
                }
            } catch (e: Exception) {
                _uiState.value = BackupUiState(
                    error = e.message
                )
            }
        }
    }
}
