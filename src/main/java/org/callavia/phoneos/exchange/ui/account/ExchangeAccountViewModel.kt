package org.callavia.phoneos.exchange.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callavia.phoneos.exchange.network.AuthManager
import org.callavia.phoneos.exchange.network.HostSwitchManager
import org.callavia.phoneos.exchange.proai.ProAIChatRepository
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.wallet.PortfolioMath
import org.callavia.phoneos.wallet.PriceApiService
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.WalletPortfolioCache
import org.callavia.phoneos.wallet.WalletStandardizationManager
import org.callavia.phoneos.wallet.importFromMnemonic

/**
 * The Me tab: the exchange account's wallets (the wallet slots of [WalletManager]) and the signed-in
 * user of the active one, with its agent, fund password, own PID lookup, CEX and on-chain subtotals
 * in CNY, and the exchange line and wallet standardization switches. Switching or importing a wallet
 * signs in again for it (see importPrivateKeyAndSwitch).
 */
@HiltViewModel
class ExchangeAccountViewModel @Inject constructor(
    internal val repository: ExchangeRepository,
    internal val authManager: AuthManager,
    internal val walletManager: WalletManager,
    private val proAIChatRepository: ProAIChatRepository,
    private val fundPasswordVault: FundPasswordVault,
    private val hostSwitchManager: HostSwitchManager,
    private val standardizationManager: WalletStandardizationManager,
    private val portfolioCache: WalletPortfolioCache,
    private val priceApi: PriceApiService,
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
        viewModelScope.launch {
            val sol = if (walletManager.isSolanaImported(active)) walletManager.getStandardSolanaAddress(active) else null
            _state.update { it.copy(activeSolAddress = sol) }
        }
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
    fun createWallet() = addWallet({ it.message ?: it.toString() }) { walletManager.generateWallet(it) }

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

    /** Reads the sign-in state and, when signed in, the user's info and KYC badge, agent and subtotals. */
    fun loadData() {
        loadChainSubtotal()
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
            val agent = proAIChatRepository.getAgentInfo()
            val cex = repository.getAssetStat()?.assetCnyTotal?.toDoubleOrNull()
            _state.update { it.copy(agentInfo = agent, cexSubtotalCny = cex) }
        }
    }

    /** Ends the exchange session of the active wallet; the wallet itself stays. */
    fun logout() {
        authManager.clearTokens()
        _state.update { it.copy(userInfo = null, agentInfo = null, cexSubtotalCny = null, resolvedPid = null) }
        loadData()
    }

    /** Signs in again for the active wallet after a failed or missing sign-in. */
    fun retryLogin() {
        viewModelScope.launch {
            _state.update { it.copy(isRetryingLogin = true, error = null) }
            val ok = repository.ensureAuthenticated()
            _state.update { it.copy(isRetryingLogin = false, error = if (ok) null else "retry_login_failed") }
            if (ok) loadData()
        }
    }

    /** Asks the exchange, by a signature of the active wallet, which account id (PID) it belongs to. */
    fun resolvePid() {
        val address = _state.value.walletAddress ?: return
        viewModelScope.launch {
            _state.update { it.copy(isResolvingPid = true, error = null) }
            repository.resolveMyPid(address).onSuccess { r ->
                _state.update {
                    it.copy(isResolvingPid = false, resolvedPid = r.pid, resolvedPidStatus = r.status, resolvedPidCandidates = r.candidates)
                }
            }.onFailure { e -> _state.update { it.copy(isResolvingPid = false, error = e.message) } }
        }
    }

    /** Sets the first fund password; on success the vault keeps it for the biometric gate. */
    fun setFundPassword(pwd: String) {
        viewModelScope.launch {
            _state.update { it.copy(isSubmittingFundPwd = true, fundPwdResult = null) }
            val result = repository.setFundPassword(pwd)
            result.onSuccess {
                fundPasswordVault.clear()
                fundPasswordVault.store(pwd)
            }
            _state.update { it.copy(isSubmittingFundPwd = false, fundPwdResult = result.fold({ "ok" }, { e -> e.message ?: e.toString() })) }
            if (result.isSuccess) loadData()
        }
    }

    fun clearFundPwdResult() = _state.update { it.copy(fundPwdResult = null) }

    /** The active exchange line: the primary or the fallback origin. */
    val isPrimaryLine: Boolean get() = hostSwitchManager.activeOrigin == HostSwitchManager.PRIMARY_ORIGIN

    /** Moves requests to the other line and reloads the account through it. */
    fun switchLine() {
        hostSwitchManager.setActiveOrigin(if (isPrimaryLine) HostSwitchManager.FALLBACK_ORIGIN else HostSwitchManager.PRIMARY_ORIGIN)
        loadData()
    }

    val standardizationEnabled: Boolean get() = standardizationManager.enabled

    /** Turns wallet standardization on or off; the on-chain subtotal follows the new addresses. */
    fun setStandardization(on: Boolean) {
        standardizationManager.enabled = on
        portfolioCache.invalidate()
        loadChainSubtotal()
    }

    /** The active wallet's on-chain holdings priced in CNY. */
    private fun loadChainSubtotal() {
        viewModelScope.launch {
            val snapshot = withContext(Dispatchers.IO) { portfolioCache.rawSnapshot() }
            if (snapshot == null) {
                _state.update { it.copy(chainSubtotalFailed = true) }
                return@launch
            }
            val holdings = PortfolioMath.collectHoldings(snapshot)
            val prices = priceApi.fetchPrices(holdings.map { it.symbol }.toSet(), "CNY")
            val total = PortfolioMath.computeTotal(holdings, prices).toDouble()
            _state.update { it.copy(chainSubtotalCny = total, chainSubtotalFailed = false) }
        }
    }
}
