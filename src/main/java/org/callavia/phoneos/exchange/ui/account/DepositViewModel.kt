/*
 * Backs the deposit screen with one state flow that holds the coin list, the selected coin and
 * chain, the deposit address and the deposit history. load starts three independent coroutines:
 * one fetches the address for the current chain, one fetches history, and one builds per-coin
 * chain lists from the deposit config. selectCoin and selectChain change the selection and fetch
 * the address again. Address results are applied only if the selected chain is still the one they
 * were requested for.
 */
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
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class DepositViewModel @Inject constructor(
    private val repository: ExchangeRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(DepositUiState())
    val state: StateFlow<DepositUiState> = _state.asStateFlow()

    /**
     * A null coinName keeps the current selection. The address is fetched at once for the current
     * chain, and fetched again only if loading the coins changes the chain.
     */
    fun load(coinName: String?) {
        if (coinName != null) {
            _state.update { it.copy(selectedCoin = coinName) }
        }
        fetchAddress()
        viewModelScope.launch {
            repository.getDepositHistory().onSuccess { history ->
                _state.update { it.copy(history = history) }
            }
        }
        viewModelScope.launch {
            val configs = repository.getDepositCoins()
            // Group by coin name, collect supported chains
            val coins = configs.groupBy { it.coinName.uppercase() }.map { (_, configsForCoin) ->
                val first = configsForCoin.first()
                val icon = first.icon
                val chains = configsForCoin.mapNotNull { cfg ->
                    val chainId = cfg.chainType?.toIntOrNull() ?: return@mapNotNull null
                    val network = DEPOSIT_NETWORKS.firstOrNull { it.first == chainId }
                    // Chains not found in DEPOSIT_NETWORKS keep their raw chainType as code and an
                    // empty fullName.
                    DepositChainInfo(
                        chainId = chainId,
                        code = network?.second?.first ?: cfg.chainType ?: "",
                        fullName = network?.second?.second ?: "",
                        minDeposit = cfg.minDeposit,
                    )
                }.distinctBy { it.chainId }
                // If no chain is configured for this coin, use the built-in network list
                val finalChains = if (chains.isEmpty()) {
                    // The fallback lists every built-in network with a zero minimum deposit.
                    DEPOSIT_NETWORKS.map { (id, pair) ->
                        DepositChainInfo(chainId = id, code = pair.first, fullName = pair.second, minDeposit = 0.0)
                    }
                } else chains
                // Grouping ignores case, but the name comes from the group's first config, so
                // "usdt" and "USDT" merge under whichever came first.
                DepositCoinInfo(coinName = first.coinName, icon = icon, chains = finalChains)
            }.sortedBy { it.coinName }

            // Captured before the update so the chain change can be detected afterwards.
            val prevChainId = _state.value.selectedChain
            // The selected chain is kept if the selected coin supports it; otherwise the coin's
            // first chain is used. An unknown coin or an empty chain list leaves it unchanged.
            _state.update { s ->
                val newChain = coins.find { it.coinName.equals(s.selectedCoin, true) }
                    ?.let { coin ->
                        if (coin.chains.none { it.chainId == s.selectedChain }) coin.chains.firstOrNull()?.chainId ?: s.selectedChain
                        else s.selectedChain
                    } ?: s.selectedChain
                s.copy(
                    coins = coins,
                    selectedChain = newChain,
                    selectedIcon = coins.find { it.coinName.equals(s.selectedCoin, true) }?.icon,
                )
            }
            if (_state.value.selectedChain != prevChainId) {
                fetchAddress()
            }
        }
    }

    private fun fetchAddress() {
        viewModelScope.launch {
            _state.update { s -> s.copy(depositAddress = "", isLoading = true, error = null) }
            // This is read after clearing the address. Callbacks compare it with the current
            // selection, so a reply for an abandoned chain cannot overwrite newer state.
            val chainId = _state.value.selectedChain
            repository.fetchDepositAddress(chainId)
                .onSuccess { addr ->
                    _state.update { s -> if (s.selectedChain != chainId) s else s.copy(depositAddress = addr, isLoading = false) }
                }
                .onFailure { e ->
                    _state.update { s -> if (s.selectedChain != chainId) s else s.copy(isLoading = false, error = e.message ?: "获取地址失败") }
                }
        }
    }

    fun selectCoin(coin: String, icon: String?) {
        _state.update { s ->
            val newChain = s.coins.find { it.coinName.equals(coin, true) }
                ?.let { c ->
                    if (c.chains.none { it.chainId == s.selectedChain }) c.chains.firstOrNull()?.chainId ?: s.selectedChain
                    else s.selectedChain
                } ?: s.selectedChain
            // The icon comes from the caller, not from the loaded coin list.
            s.copy(selectedCoin = coin, selectedChain = newChain, selectedIcon = icon)
        }
        fetchAddress()
    }

    fun selectChain(chainId: Int) {
        // The chain is not checked against the selected coin's chains.
        _state.update { s -> s.copy(selectedChain = chainId) }
        fetchAddress()
    }
}
