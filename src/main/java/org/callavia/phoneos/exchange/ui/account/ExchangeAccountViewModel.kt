package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.HostSwitchManager
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.importFromMnemonic

/**
 * The exchange account's wallets: the wallet slots of [WalletManager] and the signed-in user of the
 * active one. Switching or importing a wallet signs in again for it (see importPrivateKeyAndSwitch).
 */
@HiltViewModel
class ExchangeAccountViewModel @Inject constructor(
    internal val repository: ExchangeRepository,
    internal val authManager: AuthManager,
    internal val walletManager: WalletManager,
    proAIChatRepository: ProAIChatRepository,
    fundPasswordVault: FundPasswordVault,
    hostSwitchManager: HostSwitchManager,
    standardizationManager: WalletStandardizationManager,
    portfolioCache: WalletPortfolioCache,
    priceApi: PriceApiService,
) : ViewModel() {

    internal val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state.asStateFlow()

    /** Fills the wallet slots and the active index from WalletManager. */
    fun loadAccountList() {
        val indexes = walletManager.accountRegistry.listIndexes()
        val accounts = indexes.map { index ->
            AccountSummary(
                index = index,
                label = walletManager.accountRegistry.getLabel(index),
                address = walletManager.getWalletAddress(index),
                isAsset = walletManager.isAssetWallet(index),
                isSol = walletManager.isSolanaImported(index),
            )
        }
        val active = walletManager.getActiveAccountIndex()
        _state.update {
            it.copy(
                accountList = accounts,
                activeAccountIndex = active,
                walletAddress = walletManager.getWalletAddress(active),
                activeIsAssetWallet = walletManager.isAssetWallet(active),
                activeIsSolWallet = walletManager.isSolanaImported(active),
            )
        }
    }

    /** Makes the wallet at [index] the active one and signs in again for it. */
    fun switchAccount(index: Int) {
        if (index == _state.value.activeAccountIndex) return
        viewModelScope.launch {
            _state.update { it.copy(isSwitching = true, error = null) }
            activate(index)
            _state.update { it.copy(isSwitching = false) }
        }
    }

    /** A new wallet in the next free slot, made active. */
    fun createWallet() = addWallet({ "wallet_limit_reached" }) { walletManager.generateWallet(it) }

    /** Imports [mnemonic] into the next free slot and makes it active; [onSwitched] runs once it is. */
    fun importMnemonicAndSwitch(mnemonic: String, onSwitched: () -> Unit) =
        addWallet({ it.message }, onSwitched) { walletManager.importFromMnemonic(mnemonic.trim(), it) }

    /** Deletes the wallet at [index]; when it was the active one, the first wallet left becomes active. */
    fun deleteWallet(index: Int) {
        viewModelScope.launch {
            walletManager.deleteWallet(index)
            val left = walletManager.accountRegistry.listIndexes()
            if (index == _state.value.activeAccountIndex && left.isNotEmpty()) activate(left.first()) else loadAccountList()
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun addWallet(errorOf: (Exception) -> String?, onSwitched: () -> Unit = {}, store: suspend (Int) -> Unit) {
        val next = walletManager.nextAvailableIndex()
        if (next == -1) {
            _state.update { it.copy(error = "wallet_limit_reached") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isImporting = true, error = null) }
            try {
                store(next)
                activate(next)
                _state.update { it.copy(isImporting = false) }
                onSwitched()
            } catch (e: Exception) {
                _state.update { it.copy(isImporting = false, error = errorOf(e)) }
            }
        }
    }

    private suspend fun activate(index: Int) {
        walletManager.setActiveAccountIndex(index)
        // The previous wallet's session must not carry over to the new one.
        authManager.clearTokens()
        repository.ensureAuthenticated()
        loadAccountList()
        loadData()
    }

    /** Reads the sign-in state and, when signed in, the user's info and KYC badge. */
    fun loadData() {
        val loggedIn = authManager.isAuthenticated()
        _state.update {
            it.copy(isLoggedIn = loggedIn, authBadge = if (loggedIn) it.authBadge else AuthBadgeState.NotLoggedIn)
        }
        if (!loggedIn) return
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.getUserInfo().onSuccess { info ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        userInfo = info,
                        authBadge = if (info.isKycVerified) AuthBadgeState.Verified else AuthBadgeState.NotKyc,
                    )
                }
            }.onFailure { e -> _state.update { it.copy(isLoading = false, error = e.message) } }
        }
    }
}
