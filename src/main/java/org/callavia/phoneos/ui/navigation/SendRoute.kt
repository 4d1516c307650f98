/*
 * Turns an asset symbol and optional chain key into a SendAsset built from the wallet view model's
 * balance state, shows SendScreen for it, and hands each confirmed transfer to the matching view
 * model send action. Data flows from uiState through resolveSendAsset into SendScreen, and the
 * screen's confirm callback runs through the sign gate into dispatchSend. toEvmChainKey serves
 * both to map a chain config key back to a ChainId and to check native EVM sends. The address book
 * and fee service come from a Hilt entry point rather than from the view model.
 */
package org.callavia.phoneos.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import dagger.hilt.android.EntryPointAccessors
import org.callavia.phoneos.core.ChainConfig
import org.callavia.phoneos.ui.screen.ChainBalanceItem
import org.callavia.phoneos.ui.screen.MultiChainWalletViewModel
import org.callavia.phoneos.ui.screen.SendAsset
import org.callavia.phoneos.ui.screen.SendScreen
import org.callavia.phoneos.ui.screen.components.ChainId
import org.callavia.phoneos.wallet.lock.rememberWalletSignGate

/**
 * 纯转账路由：接收资产符号 [symbol] + 可选链 [chainKey]，从
 * [MultiChainWalletViewModel] 的 UI 状态解析为转账资产，
 * 经钱包签名门闸确认后复用 [MultiChainWalletViewModel] 的各类转账动作。
 */
@Composable
fun SendRoute(
    symbol: String,
    chainKey: String = "",
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so the entry point lookup runs once per composition instead of on every
    // recomposition.
    val deps = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            SendRouteDeps::class.java,
        )
    }
    val multiVm: MultiChainWalletViewModel = hiltViewModel()
    val state by multiVm.uiState.collectAsState()
    val signGate = rememberWalletSignGate()

    // Keyed on the balance map as well as the route arguments, so the asset's balance is rebuilt
    // whenever the view model publishes new balances.
    val asset = remember(state.chainBalances, symbol, chainKey) {
        resolveSendAsset(symbol, chainKey, state.chainBalances)
    }

    SendScreen(
        walletAddress = state.address,
        asset = asset,
        addressBook = deps.addressBook(),
        feeService = deps.feeService(),
        onBack = onBack,
        // 经签名门闸确认后再分发转账；手续费档位在此未使用。
        onConfirm = { recipient, amount, _ ->
            signGate("发送 $amount ${asset.symbol} 到 ${recipient.take(10)}…") {
                dispatchSend(multiVm, asset, recipient, amount, onBack)
            }
        },
        isSending = state.isSending,
    )
}

/**
 * 根据 (symbol, chainKey) 从共享的 UI 状态解析转账资产。
 *
 * chainKey 为空时按原生代币符号推断链，找不到则默认 "mainnet"。
 * 原生代币取链配置中原生货币的小数；代币优先取链的 token 配置获得
 * 合约地址与小数，无该配置时退回已跟踪的代币余额项，再无则小数为 18。纯函数。
 */
private fun resolveSendAsset(
    symbol: String,
    chainKey: String,
    chainBalances: Map<String, ChainBalanceItem>,
): SendAsset {
    // With a blank chainKey, symbol "eth" picks the first balance item whose nativeSymbol equals
    // "ETH" ignoring case, so the chain depends on the map's iteration order when several chains
    // share a native symbol.
    val key = chainKey.ifBlank {
        chainBalances.values.firstOrNull { it.nativeSymbol.equals(symbol, true) }?.chain?.key
            ?: "mainnet"
    }
    val chainConfig = ChainConfig.findByKey(key)
    // key is a ChainConfig key (mainnet, ethereum, …): map it back through toEvmChainKey first.
    val chain = ChainId.entries.firstOrNull { it.toEvmChainKey() == key } ?: ChainId.fromSlug(key)

    // If findByKey returns null, every symbol is treated as a token, and only tracked balances or
    // the default of 18 can supply its decimals.
    val isNative = chainConfig != null &&
        symbol.equals(chainConfig.nativeCurrency.symbol, ignoreCase = true)

    return if (isNative) {
        val balance = chainBalances[key]?.nativeBalance ?: "0"
        // isNative 已保证 chainConfig 非空。
        SendAsset(
            symbol = symbol,
            chain = chain,
            balance = balance,
            chainKey = key,
            contractAddress = null,
            decimals = chainConfig!!.nativeCurrency.decimals,
            isNative = true,
        )
    } else {
        // Entries flagged native are skipped, so a token config cannot take the place of the
        // chain's own currency here.
        val tokenCfg = chainConfig?.tokens?.firstOrNull {
            it.symbol.equals(symbol, ignoreCase = true) && !it.isNative
        }
        val tracked = chainBalances[key]?.tokenBalances?.firstOrNull {
            it.symbol.equals(symbol, ignoreCase = true)
        }
        // Example: "USDT" on "bsc" with no config entry but a tracked item of 6 decimals gives
        // decimals 6 and the tracked contract; with neither source it gives 18 and a null
        // contract.
        SendAsset(
            symbol = symbol,
            chain = chain,
            balance = tracked?.balance ?: "0",
            chainKey = key,
            contractAddress = tokenCfg?.address ?: tracked?.contractAddress,
            decimals = tokenCfg?.decimals ?: tracked?.decimals ?: 18,
            isNative = false,
        )
    }
}

/** 将链映射为 EVM 链键；非 EVM 链返回 null。 */
private fun ChainId.toEvmChainKey(): String? = when (this) {
    // These strings must equal ChainConfig keys, because resolveSendAsset finds the ChainId by
    // comparing them with the resolved key.
    ChainId.PROBE -> "mainnet"
    ChainId.RYDBERG -> "rydberg"
    ChainId.ETH -> "ethereum"
    ChainId.BSC -> "bsc"
    ChainId.POLYGON -> "polygon"
    ChainId.ARBITRUM -> "arbitrum"
    ChainId.OPTIMISM -> "optimism"
    ChainId.SOLANA, ChainId.TRON, ChainId.BITCOIN -> null
}

/**
 * 将确认后的转账分发到钱包 ViewModel 的对应转账动作。
 */
private fun dispatchSend(
    vm: MultiChainWalletViewModel,
    asset: SendAsset,
    recipient: String,
    amount: String,
    onBack: () -> Unit,
) {
    // Native sends on Solana, Tron and Bitcoin take only recipient and amount, while EVM sends
    // also carry the chain key.
    if (asset.isNative) {
        when (asset.chain) {
            ChainId.SOLANA -> vm.sendSolanaTransaction(recipient, amount, onBack)
            ChainId.TRON -> vm.sendTronTransaction(recipient, amount, onBack)
            ChainId.BITCOIN -> vm.sendBitcoinTransaction(recipient, amount, onBack)
            else -> {
                asset.chain.toEvmChainKey() ?: return
                // Native EVM sends go on asset.chainKey as it was resolved, as token sends below do.
                vm.sendTransaction(recipient, amount, asset.chainKey, onBack)
            }
        }
    } else {
        // Without a contract address, no send action runs and onBack is not called.
        val contract = asset.contractAddress ?: return
        when (asset.chain) {
            // Tron tokens get decimals but no chain key; EVM tokens get both, so the view model
            // can scale the amount and choose the network.
            ChainId.TRON -> vm.sendTronToken(contract, recipient, amount, asset.decimals, onBack)
            ChainId.SOLANA, ChainId.BITCOIN -> Unit // 不支持 Solana/Bitcoin 上的代币转账
            else -> vm.sendTokenTransaction(
                contract,
                recipient,
                amount,
                asset.decimals,
                asset.chainKey,
                onBack,
            )
        }
    }
}
