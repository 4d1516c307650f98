/*
 * Finds coins still held on an account's legacy Bitcoin and TRON addresses, estimates the cost of
 * moving each balance to that chain's standard address, and hands the actual transfer to the chain
 * signers. Data flows from detectLegacyBalances, which produces LegacyBalance values, to
 * buildSweepPlan, which turns one balance into a SweepPlan for user confirmation, to executeSweep,
 * which turns a plan into a SweepExecResult. Each of the three public calls checks
 * standardizationManager.enabled on entry, so the flag is re-read at every step rather than fixed
 * when detection runs. Plan figures are estimates; executeSweep reads only chain, tokenContract
 * and rawTokenAmount from the plan.
 */
package org.callavia.phoneos.wallet

import android.util.Log
import java.math.BigDecimal
import java.math.BigInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Legacy → standard 地址归集服务 (feature 开启时生效)。
 *
 * 查询各链 legacy 地址上的余额, 生成归集规划, 并把这些币转到当前规范收款地址。
 *
 * 设计要点:
 *  - feature 关闭 [WalletStandardizationManager.enabled] 时: [detectLegacyBalances] 返回空,
 *    [buildSweepPlan] 返回不可执行的规划, [executeSweep] 拒绝执行(不签名不广播)。
 *  - [executeSweep] dryRun 默认 true: 构造+签名但不广播。
 */
@Singleton
class WalletSweepService @Inject constructor(
    private val walletManager: WalletManager,
    private val bitcoinSigner: BitcoinTransactionSigner,
    private val tronSigner: TronTransactionSigner,
    private val standardizationManager: WalletStandardizationManager
) {

    /** legacy 下某条链/资产的可归集余额。 */
    data class LegacyBalance(
        val chain: SweepChain,
        val symbol: String,
        val amountDisplay: String,      // 可读金额, 如 "0.0003"
        val rawAmount: BigInteger,      // 最小单位数量 (sat / sun)
        val legacyAddress: String,      // legacy 地址
        val standardAddress: String,    // 当前规范收款地址
        val tokenContract: String? = null // TRC-20 合约; 原生币为 null
    )

    /**
     * Selects which signer builds the plan and which one performs the sweep.
     */
    enum class SweepChain { BITCOIN, TRON }

    /** sweep 规划: 触发前与用户确认用, 不产生任何链上动作。 */
    data class SweepPlan(
        val chain: SweepChain,
        val symbol: String,
        val fromAddress: String,
        val toAddress: String,
        val totalDisplay: String,        // 待归集总额
        val feeDisplay: String,          // 预估手续费 (TRON TRC-20 可能需先充 TRX)
        val receiveDisplay: String,      // 扣费后到账
        val tokenContract: String? = null,
        val rawTokenAmount: BigInteger? = null, // TRC-20 用, 转账的 token 最小单位数量
        val needsTrxForFee: Boolean = false,    // TRON TRC-20: 手续费需先给 legacy 地址充值 TRX
        val executable: Boolean = true,         // false = 不可执行 (余额不足支付手续费、功能关闭等)
        val blockReason: String? = null         // 不可执行原因, 供 UI 提示
    )

    /**
     * Shared result shape for both chains; signedPayload holds Bitcoin raw hex or TRON signed
     * JSON, depending on the chain.
     */
    data class SweepExecResult(
        val success: Boolean,
        val broadcasted: Boolean,
        val fromAddress: String = "",
        val toAddress: String = "",
        val signedPayload: String = "",
        val txId: String = "",
        val needsTrxForFee: Boolean = false,
        val message: String = ""
    )

    /**
     * 枚举当前账户 legacy 地址上所有待归集余额 (只读, 无落库)。
     * feature 关闭 → 空列表。
     */
    suspend fun detectLegacyBalances(accountIndex: Int = 0): List<LegacyBalance> = coroutineScope {
        /**
         * Returning early here means no address derivation or network query runs at all while the
         * feature is off.
         */
        if (!standardizationManager.enabled) return@coroutineScope emptyList()

        /**
         * The two chains are queried concurrently on the IO dispatcher, so total latency is
         * roughly that of the slower query.
         */
        val btc = async(Dispatchers.IO) { detectLegacyBtc(accountIndex) }
        val trx = async(Dispatchers.IO) { detectLegacyTrx(accountIndex) }

        /**
         * A chain with no sweepable balance yields null and is dropped, so the list holds zero,
         * one or two entries, Bitcoin first.
         */
        listOfNotNull(btc.await(), trx.await())
    }

    /**
     * Returns null when either address cannot be derived, when both addresses coincide, or when
     * the legacy balance is zero or unknown.
     */
    private suspend fun detectLegacyBtc(accountIndex: Int): LegacyBalance? {
        val legacyAddr = bitcoinSigner.getBitcoinAddress(accountIndex) ?: return null
        val standardAddr = bitcoinSigner.getBitcoinAddressStandard(accountIndex) ?: return null
        if (legacyAddr == standardAddr) return null // 规范=遗留, 无需 sweep
        // A failed balance query is logged and treated as zero, so a network error makes the chain
        // look empty instead of failing detection.
        val sat = try {
            bitcoinSigner.getBalanceSat(legacyAddr)
        } catch (e: Exception) {
            Log.w(TAG, "legacy BTC balance query failed: ${e.message}")
            0L
        }
        if (sat <= 0) return null
        // Satoshis become BTC by shifting eight decimal places, e.g. 30000 sat gives "0.0003".
        return LegacyBalance(
            chain = SweepChain.BITCOIN,
            symbol = "BTC",
            amountDisplay = BigDecimal(sat).movePointLeft(8).stripTrailingZeros().toPlainString(),
            rawAmount = BigInteger.valueOf(sat),
            legacyAddress = legacyAddr,
            standardAddress = standardAddr
        )
    }

    /**
     * Mirrors detectLegacyBtc for native TRX, using sun and six decimal places, e.g. 2500000 sun
     * gives "2.5".
     */
    private suspend fun detectLegacyTrx(accountIndex: Int): LegacyBalance? {
        val legacyAddr = tronSigner.getTronAddress(accountIndex) ?: return null
        val standardAddr = tronSigner.getTronAddressStandard(accountIndex) ?: return null
        if (legacyAddr == standardAddr) return null
        // As with Bitcoin, a query failure counts as a zero balance and hides the chain.
        val sun = try {
            tronSigner.getTrxBalance(legacyAddr)
        } catch (e: Exception) {
            Log.w(TAG, "legacy TRX balance query failed: ${e.message}")
            0L
        }
        if (sun <= 0) return null
        return LegacyBalance(
            chain = SweepChain.TRON,
            symbol = "TRX",
            amountDisplay = BigDecimal(sun).movePointLeft(6).stripTrailingZeros().toPlainString(),
            rawAmount = BigInteger.valueOf(sun),
            legacyAddress = legacyAddr,
            standardAddress = standardAddr
        )
    }

    /** 生成归集规划明细 (手续费/到账预估), 给 UI 确认用。 */
    suspend fun buildSweepPlan(balance: LegacyBalance, accountIndex: Int = 0): SweepPlan =
        withContext(Dispatchers.IO) {
            // A disabled plan still carries addresses and the total so the UI can show them, but
            // it is marked non-executable with reason "disabled".
            if (!standardizationManager.enabled) {
                return@withContext SweepPlan(
                    chain = balance.chain,
                    symbol = balance.symbol,
                    fromAddress = balance.legacyAddress,
                    toAddress = balance.standardAddress,
                    totalDisplay = balance.amountDisplay,
                    feeDisplay = "--",
                    receiveDisplay = "--",
                    tokenContract = balance.tokenContract,
                    executable = false,
                    blockReason = "disabled"
                )
            }
            // The when is exhaustive over SweepChain, so adding a chain forces a new branch here.
            when (balance.chain) {
                SweepChain.BITCOIN -> buildBtcPlan(balance)
                SweepChain.TRON -> buildTrxPlan(balance, accountIndex)
            }
        }

    /**
     * Estimates a single-output sweep of every UTXO on the legacy address; nothing is signed or
     * broadcast.
     */
    private suspend fun buildBtcPlan(balance: LegacyBalance): SweepPlan {
        // If the fee estimate fails, a fixed 5 sat/vB rate is used.
        val feeRate = try {
            bitcoinSigner.getFeeEstimate().normalSatPerVbyte
        } catch (e: Exception) {
            5L
        }
        // If the UTXO fetch fails, the list is empty and the size estimate below falls back to one
        // input.
        val utxos = try {
            bitcoinSigner.fetchUtxos(balance.legacyAddress)
        } catch (e: Exception) {
            emptyList()
        }
        val inputCount = utxos.size.coerceAtLeast(1)
        // Size estimate: 148 vB per input plus 31 for one output plus 11 of overhead; with 2
        // inputs that is 296 + 42 = 338 vB.
        val txVb = (inputCount * 148) + 31 + 11
        // At 5 sat/vB, 338 vB costs 1690 sat; a single input at 190 vB would cost 950 sat and is
        // raised to the 1000 sat floor.
        val feeSat = (txVb * feeRate).coerceAtLeast(1_000L)
        val totalSat = balance.rawAmount.toLong()
        val receiveSat = totalSat - feeSat
        // 手续费吃光甚至超过余额 → 不可执行
        val executable = receiveSat > 546L // 546 sat 粉尘阈值
        // Example: 3000 sat total minus a 1690 sat fee leaves 1310 sat, which is above 546, so the
        // plan is executable; with 2000 sat only 310 remain and it is blocked.
        return SweepPlan(
            chain = SweepChain.BITCOIN,
            symbol = "BTC",
            fromAddress = balance.legacyAddress,
            toAddress = balance.standardAddress,
            totalDisplay = balance.amountDisplay,
            feeDisplay = "${BigDecimal(feeSat).movePointLeft(8).stripTrailingZeros().toPlainString()} BTC",
            receiveDisplay = if (executable)
                "${BigDecimal(receiveSat.coerceAtLeast(0L)).movePointLeft(8).stripTrailingZeros().toPlainString()} BTC"
            else "--",
            executable = executable,
            blockReason = if (executable) null else "fee_exceeds_balance"
        )
    }

    /**
     * Uses a flat fee guess for native TRX; for TRC-20 tokens it checks whether the legacy address
     * holds enough TRX to pay for the transfer.
     */
    private suspend fun buildTrxPlan(balance: LegacyBalance, accountIndex: Int): SweepPlan {
        // 原生 TRX: 预留 1.1 TRX 作为手续费估算
        if (balance.tokenContract == null) {
            // 1100000 sun is shown as "~1.1 TRX".
            val estimatedFeeSun = 1_100_000L
            val receiveSun = balance.rawAmount.toLong() - estimatedFeeSun
            // Example: 1500000 sun leaves 400000 sun, shown as "0.4 TRX"; a balance of 1100000 sun
            // or less is blocked.
            val executable = receiveSun > 0
            return SweepPlan(
                chain = SweepChain.TRON,
                symbol = "TRX",
                fromAddress = balance.legacyAddress,
                toAddress = balance.standardAddress,
                totalDisplay = balance.amountDisplay,
                feeDisplay = "~${BigDecimal(estimatedFeeSun).movePointLeft(6).stripTrailingZeros().toPlainString()} TRX",
                receiveDisplay = if (executable)
                    "${BigDecimal(receiveSun).movePointLeft(6).stripTrailingZeros().toPlainString()} TRX"
                else "--",
                executable = executable,
                blockReason = if (executable) null else "fee_exceeds_balance"
            )
        }
        // TRC-20: 需检查 legacy 地址 TRX 是否够付手续费
        val trxSun = try {
            // For tokens, the TRX balance is queried separately, because the token amount itself
            // cannot pay fees.
            tronSigner.getTrxBalance(balance.legacyAddress)
        } catch (e: Exception) {
            0L
        }
        // 粗估: 至少需 5 TRX
        val needsTrx = trxSun < 5_000_000L
        // The full token amount is shown as received, because fees are paid in TRX rather than
        // deducted from the token.
        return SweepPlan(
            chain = SweepChain.TRON,
            symbol = balance.symbol,
            fromAddress = balance.legacyAddress,
            toAddress = balance.standardAddress,
            totalDisplay = balance.amountDisplay,
            feeDisplay = if (needsTrx) "需先充 TRX" else "TRX 能量/带宽",
            receiveDisplay = "${balance.amountDisplay} ${balance.symbol}",
            tokenContract = balance.tokenContract,
            rawTokenAmount = balance.rawAmount,
            needsTrxForFee = needsTrx,
            executable = !needsTrx,
            blockReason = if (needsTrx) "needs_trx_for_fee" else null
        )
    }

    /**
     * 执行归集。
     * @param plan 由 [buildSweepPlan] 生成的明细
     * @param dryRun true = 只构造+签名 (preview), false = 广播
     */
    suspend fun executeSweep(
        plan: SweepPlan,
        accountIndex: Int = 0,
        addressIndex: Int = 0,
        dryRun: Boolean = true
    ): SweepExecResult = withContext(Dispatchers.IO) {
        // The flag is checked again here, so a plan built while enabled is still refused if the
        // feature has since been turned off.
        if (!standardizationManager.enabled) {
            return@withContext SweepExecResult(
                success = false, broadcasted = false, message = "Standard wallet sweep is disabled"
            )
        }

        when (plan.chain) {
            SweepChain.BITCOIN -> {
                // The Bitcoin signer is given only indices and dryRun, and it derives both
                // addresses itself, so plan.fromAddress and plan.toAddress are not passed on.
                val r = bitcoinSigner.sweepLegacyToStandard(
                    accountIndex = accountIndex, addressIndex = addressIndex, dryRun = dryRun
                )
                SweepExecResult(
                    success = r.success,
                    broadcasted = r.broadcasted,
                    fromAddress = r.fromAddress,
                    toAddress = r.toAddress,
                    signedPayload = r.rawTxHex,
                    txId = r.txId,
                    message = r.message
                )
            }
            SweepChain.TRON -> {
                // A null tokenContract selects a native TRX sweep; otherwise a TRC-20 transfer of
                // the planned raw amount is requested.
                val r = if (plan.tokenContract == null) {
                    tronSigner.sweepTrxLegacyToStandard(accountIndex, addressIndex, dryRun = dryRun)
                } else {
                    // A token plan without rawTokenAmount returns a failure before any signing is
                    // attempted.
                    val rawAmount = plan.rawTokenAmount
                        ?: return@withContext SweepExecResult(false, false, message = "Missing token amount")
                    tronSigner.sweepTrc20LegacyToStandard(
                        plan.tokenContract, rawAmount, accountIndex, addressIndex, dryRun = dryRun
                    )
                }
                // needsTrxForFee comes from the signer's result, so the signer can report a fee
                // shortfall even when the plan allowed the sweep.
                SweepExecResult(
                    success = r.success,
                    broadcasted = r.broadcasted,
                    fromAddress = r.fromAddress,
                    toAddress = r.toAddress,
                    signedPayload = r.signedTxJson,
                    txId = r.txId,
                    needsTrxForFee = r.needsTrxForFee,
                    message = r.message
                )
            }
        }
    }

    /**
     * TAG labels the Log.w messages written when a balance query fails during detection.
     */
    companion object {
        private const val TAG = "WalletSweepService"
    }
}
