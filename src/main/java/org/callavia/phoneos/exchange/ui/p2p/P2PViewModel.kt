/*
 * Drives the peer-to-peer offer screen by keeping one state flow that every action changes through
 * copy. Selection changes write the new coin, fiat or mode first and then reload, so the fetch
 * reads the updated values from the flow. Offer loads run one at a time. Placing an order runs
 * separately and reports back through orderPlaced or error.
 */
package org.callavia.phoneos.exchange.ui.p2p

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.model.P2POffer
import org.callavia.phoneos.exchange.repository.ExchangeRepository

@HiltViewModel
class P2PViewModel @Inject constructor(
    private val repository: ExchangeRepository
) : ViewModel() {

    private val _state = MutableStateFlow(P2PUiState())
    val state: StateFlow<P2PUiState> = _state.asStateFlow()

    /**
     * Latest offer load, cancelled before each new one so a slower earlier request cannot
     * overwrite newer results.
     */
    private var loadJob: Job? = null

    init {
        loadOffers()
    }

    fun loadOffers() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(isLoading = true) }
            repository.ensureAuthenticated()
            val result = repository.getP2POffers(
                _state.value.selectedCoin,
                _state.value.selectedFiat
            )
            // Throws if this load was cancelled during the fetch, so a superseded result is
            // dropped instead of written into state.
            ensureActive()
            result.onSuccess { offers ->
                _state.update { it.copy(offers = offers, isLoading = false) }
            }
            result.onFailure { e ->
                _state.update { it.copy(isLoading = false, error = e.message) }
            }
        }
    }

    fun toggleMode() {
        _state.update { it.copy(isBuyMode = !it.isBuyMode) }
        loadOffers()
    }

    fun selectCoin(coin: String) {
        _state.update { it.copy(selectedCoin = coin) }
        loadOffers()
    }

    fun selectFiat(fiat: String) {
        _state.update { it.copy(selectedFiat = fiat) }
        loadOffers()
    }

    fun expandOffer(id: String) {
        // Toggles: with offer a expanded, expanding a again collapses to null, while expanding b
        // switches to b.
        _state.update {
            it.copy(expandedOfferId = if (it.expandedOfferId == id) null else id)
        }
    }

    fun placeOrder(offer: P2POffer, amount: Double) {
        viewModelScope.launch {
            repository.initiateP2POrder(offer.id, amount, offer.payType)
                .onSuccess { _state.update { it.copy(orderPlaced = true, expandedOfferId = null) } }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }

    fun clearError() {
        // Also resets orderPlaced, so dismissing the message after a successful order clears the
        // success flag too.
        _state.update { it.copy(error = null, orderPlaced = false) }
    }
}
