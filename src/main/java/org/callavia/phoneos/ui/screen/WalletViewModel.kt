/*
 * Holds the wallet screen's state and runs its actions: creating or importing a wallet, reading
 * the balance, sending an amount, claiming from a faucet over HTTP, and exporting the key. All
 * screen state lives in one StateFlow of WalletUiState, and each change replaces it with a copy.
 * One-off messages go out as strings on a SharedFlow through emitEvent. Once an address is known,
 * whether stored at construction or produced by create or import, fetchBalance and
 * loadTransactions are started for it. Blocking repository, chain and network work runs on
 * Dispatchers.IO, while the isBusy, isSending and isClaiming flags mark operations in progress.
 */
package org.callavia.phoneos.ui.screen

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.qualifiers.ApplicationContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.R
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.blockchain.domain.model.TransactionStatus
import org.callavia.phoneos.db.TransactionDao
import org.callavia.phoneos.db.entity.TransactionEntity
import org.callavia.phoneos.wallet.AddressBookManager
import org.callavia.phoneos.wallet.FeeService
import org.callavia.phoneos.wallet.data.WalletRepository

class WalletViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val walletRepository: WalletRepository,
    private val web3Repository: Web3Repository,
    private val transactionDao: TransactionDao,
    private val baseHttpClient: OkHttpClient,
    val addressBook: AddressBookManager,
    val feeService: FeeService,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WalletUiState())
    val uiState: StateFlow<WalletUiState> = _uiState.asStateFlow()

    /**
     * With no replay and no buffer, emit returns at once when nothing is collecting, so a message
     * sent while the screen is not collecting is lost.
     */
    private val _events = MutableSharedFlow<String>()
    val events: SharedFlow<String> = _events.asSharedFlow()

    /**
     * Keeps the single live transaction collection, so loading a new address can cancel the
     * previous one.
     */
    private var transactionsJob: Job? = null

    /**
     * A stored address starts the state with isBusy true, so the screen shows loading before the
     * first balance arrives. A connection is attempted even when no wallet exists.
     */
    init {
        val existingAddress = walletRepository.getWalletAddress()
        if (!existingAddress.isNullOrEmpty()) {
            _uiState.value = WalletUiState(hasWallet = true, address = existingAddress, isBusy = true)
            fetchBalance(existingAddress)
            loadTransactions(existingAddress)
        }
        if (!web3Repository.isConnected()) {
            web3Repository.connect()
        }
    }

    /**
     * The default argument reads the address from the current state at call time.
     */
    private fun loadTransactions(address: String = _uiState.value.address) {
        if (address.isEmpty()) return
        // Cancelling first stops an older collector from overwriting the list with another
        // address's transactions.
        transactionsJob?.cancel()
        transactionsJob = viewModelScope.launch {
            // Collection lasts until viewModelScope is cancelled or another address is loaded. Each
            // DAO emission replaces the whole list.
            transactionDao.getTransactionsForAddress(address).collect { txs ->
                _uiState.update { it.copy(transactions = txs) }
            }
        }
    }

    /**
     * isBusy is set on the caller's thread before the launch, so the UI sees it at once. It is
     * cleared on both success and failure, and a failure keeps the previous balance string.
     */
    fun fetchBalance(address: String = _uiState.value.address) {
        if (address.isEmpty()) return
        _uiState.update { it.copy(isBusy = true) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!web3Repository.isConnected()) web3Repository.connect()
                val wallet = web3Repository.getBalance(address)
                // Truncate to 6 decimal places instead of rounding, so 0.8899995 → 0.889999
                // rather than 0.890000.
                val formatted = wallet.balanceProbe
                    .setScale(6, RoundingMode.DOWN)
                    .toPlainString()
                _uiState.update { it.copy(balance = formatted, isBusy = false) }
            } catch (_: Exception) {
                _uiState.update { it.copy(isBusy = false) }
            }
        }
    }

    /**
     * The mnemonic is split on single spaces into words. The callback runs before the balance
     * fetch starts, and a missing exception message falls back to the generic unknown-error text.
     */
    fun generateWallet(onMnemonic: (List<String>) -> Unit) {
        viewModelScope.launch {
            try {
                // Cryptographic operations on Dispatchers.IO
                val result = withContext(Dispatchers.IO) { walletRepository.generateWallet() }
                _uiState.value = _uiState.value.copy(
                    hasWallet = true,
                    address = result.address,
                    isBusy = true,
                )
                onMnemonic(result.mnemonic.split(" "))
                fetchBalance(result.address)
                loadTransactions(result.address)
            } catch (e: Exception) {
                emitEvent(appContext.getString(R.string.walletvm_err_create_fmt, e.message ?: appContext.getString(R.string.proai_unknown_error)))
            }
        }
    }

    /**
     * Any exception maps to one invalid-mnemonic message, and its details are discarded.
     */
    fun importFromMnemonic(mnemonic: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val address = withContext(Dispatchers.IO) { walletRepository.importFromMnemonic(mnemonic) }
                _uiState.value = _uiState.value.copy(hasWallet = true, address = address, isBusy = true)
                onSuccess()
                fetchBalance(address)
                loadTransactions(address)
            } catch (e: Exception) {
                emitEvent(appContext.getString(R.string.walletvm_err_invalid_mnemonic))
            }
        }
    }

    /**
     * As with mnemonic import, every failure becomes one invalid-key message.
     */
    fun importFromPrivateKey(key: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                val address = withContext(Dispatchers.IO) { walletRepository.importFromPrivateKey(key) }
                _uiState.value = _uiState.value.copy(hasWallet = true, address = address, isBusy = true)
                onSuccess()
                fetchBalance(address)
                loadTransactions(address)
            } catch (e: Exception) {
                emitEvent(appContext.getString(R.string.walletvm_err_invalid_pk))
            }
        }
    }

    /**
     * isSending stays true for the whole coroutine. The early return for missing credentials
     * resets it itself, because returning skips the reset at the end.
     */
    fun sendTransaction(toAddress: String, amount: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSending = true)
            try {
                val credentials = withContext(Dispatchers.IO) { walletRepository.getCredentials() }
                if (credentials == null) {
                    emitEvent(appContext.getString(R.string.walletvm_err_load_credentials))
                    _uiState.value = _uiState.value.copy(isSending = false)
                    return@launch
                }
                // Input that is not a plain number, such as "1,5", throws NumberFormatException
                // here. The catch below reports it with that exception's message.
                val bigAmount = BigDecimal(amount)
                val tx = withContext(Dispatchers.IO) {
                    if (!web3Repository.isConnected()) web3Repository.connect()
                    web3Repository.sendProbe(credentials, toAddress, bigAmount)
                }
                // A FAILED status is reported without throwing. Only other statuses call onSuccess
                // and refresh the balance.
                if (tx.status == TransactionStatus.FAILED) {
                    emitEvent(appContext.getString(R.string.walletvm_err_tx_failed))
                } else {
                    emitEvent(appContext.getString(R.string.walletvm_tx_sent))
                    onSuccess()
                    // Refreshes the balance for whatever address is in the state at this moment.
                    fetchBalance()
                }
            } catch (e: Exception) {
                emitEvent(appContext.getString(R.string.walletvm_err_send_fmt, e.message ?: appContext.getString(R.string.proai_unknown_error)))
            }
            _uiState.value = _uiState.value.copy(isSending = false)
        }
    }

    /**
     * The address is read once here, so a wallet change during the request does not alter this
     * claim.
     */
    fun claimFaucet() {
        val address = _uiState.value.address
        if (address.isEmpty()) {
            emitEvent(appContext.getString(R.string.walletvm_err_create_wallet_first))
            return
        }

        _uiState.value = _uiState.value.copy(isClaiming = true)

        // Every path, including exceptions, falls through to the isClaiming reset at the end.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Derives a client that shares the base client's configuration but has longer
                // timeouts. The injected client is left unchanged.
                val client = baseHttpClient.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val body = JSONObject().apply {
                    put("address", address)
                }.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

                val request = Request.Builder()
                    .url("https://rpc.faucet-node.example/faucet/claim")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()
                // A missing body becomes "", which JSONObject rejects, so json ends up null.
                val responseBody = response.body?.string() ?: ""
                val json = runCatching { JSONObject(responseBody) }.getOrNull()

                // Success needs both a 2xx status and success=true. For example, a 200 with
                // {"success":false,"error":"x"} emits "x", while a 500 with a non-JSON body emits
                // the generic claim-failed text.
                if (response.isSuccessful && json?.optBoolean("success") == true) {
                    val amount = json.optString("amount", "")
                    val txHash = json.optString("txHash", "")
                    // An amount of "10" gives "10 PROBE". An empty amount gives just "PROBE".
                    val displayAmount = if (amount.isNotEmpty()) "$amount PROBE" else "PROBE"
                    emitEvent(appContext.getString(R.string.walletvm_faucet_success_fmt, displayAmount))
                    // A local record is written only when the response carries a hash.
                    if (txHash.isNotEmpty()) {
                        saveClaimTransaction(address, txHash, amount, "FAUCET_CLAIM")
                    }
                    fetchBalance(address)
                } else {
                    val error = json?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: appContext.getString(R.string.walletvm_err_claim_failed)
                    emitEvent(error)
                }
            } catch (e: Exception) {
                // Any exception, including connection and read timeouts, becomes the one
                // network-error message.
                emitEvent(appContext.getString(R.string.walletvm_err_network))
            }
            _uiState.update { it.copy(isClaiming = false) }
        }
    }

    /**
     * Builds a record marked CONFIRMED and timestamped with the current time. A txType of
     * FAUCET_CLAIM picks the faucet label, and any other value picks the epoch label. It runs in
     * its own coroutine, so the claim flow does not wait for the insert.
     */
    fun saveClaimTransaction(toAddress: String, txHash: String, amount: String, txType: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val entity = TransactionEntity(
                    0L,
                    txHash,
                    "Faucet/Epoch",
                    toAddress,
                    "",
                    amount,
                    "0",
                    null,
                    "0",
                    null,
                    System.currentTimeMillis(),
                    "CONFIRMED",
                    0L,
                    null,
                    null,
                    txType,
                    appContext.getString(
                        if (txType == "FAUCET_CLAIM") R.string.wallet_tx_type_faucet else R.string.wallet_tx_type_epoch
                    )
                )
                transactionDao.insert(entity)
            } catch (_: Exception) {
                // Recording is best-effort; failures are ignored.
            }
        }
    }

    /**
     * The key is rendered in radix 16, which adds no 0x prefix and drops leading zeros. The
     * callback gets null when there are no credentials or when loading them throws.
     */
    fun exportPrivateKey(onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                val creds = withContext(Dispatchers.IO) { walletRepository.getCredentials() }
                onResult(creds?.ecKeyPair?.privateKey?.toString(16))
            } catch (_: Exception) {
                onResult(null)
            }
        }
    }

    /**
     * Each emission gets its own coroutine, so callers on any dispatcher never suspend to send a
     * message.
     */
    private fun emitEvent(message: String) {
        viewModelScope.launch {
            _events.emit(message)
        }
    }
}
