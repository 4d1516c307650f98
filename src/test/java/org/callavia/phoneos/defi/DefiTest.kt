/*
 * Tests ProSwapClient, FarmingService and LiquidityManager against a MockChain that answers
 * eth_call by target address and function selector with fixed ABI-encoded values and records each
 * transaction sent. The clients start without contract addresses. Tests first check that they
 * refuse work until the addresses are set, then read quotes, rewards and positions. They then
 * inspect the recorded transaction's target, value, gas limit, chain id and calldata. Expected
 * minimums follow from the mocked reserves and amounts less 0.5 % slippage. The chain is closed
 * after each test.
 */
package org.callavia.phoneos.defi

import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.testing.MockChain
import org.callavia.phoneos.testing.MockChain.Companion.abi
import org.callavia.phoneos.testing.MockChain.Companion.selector
import org.callavia.phoneos.wallet.TransactionSigner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials

@RunWith(RobolectricTestRunner::class)
class DefiTest {

    /**
     * Distinct fixed addresses, one per contract role; the mock matches calls on them exactly.
     */
    private val router = "0x00000000000000000000000000000000000000a1"
    private val factory = "0x00000000000000000000000000000000000000f1"
    private val wrapped = "0x00000000000000000000000000000000000000e1"
    private val pair = "0x00000000000000000000000000000000000000b1"
    private val chef = "0x00000000000000000000000000000000000000c1"
    private val token = "0x00000000000000000000000000000000000000d1"
    /**
     * The key only signs the transactions the mock records; its address is used in the reads.
     */
    private val credentials = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1")

    private val chain = MockChain { to, data ->
        when {
            // getAmountsOut always returns [1000, 2000], whatever amount and path are asked.
            to == router && data.startsWith(selector("getAmountsOut(uint256,address[])")) ->
                abi(DynamicArray(Uint256::class.java, Uint256(1000), Uint256(2000)))
            // Any call to the factory returns the pair's address.
            to == factory -> abi(Address(pair))
            // Reserves 4000 and 8000 with a last timestamp of 1.
            to == pair && data.startsWith(selector("getReserves()")) -> abi(Uint256(4000), Uint256(8000), Uint256(1))
            // With totalSupply 1000 and balanceOf 250, the caller holds a quarter of the pool.
            to == pair && data.startsWith(selector("totalSupply()")) -> abi(Uint256(1000))
            to == pair && data.startsWith(selector("token0()")) -> abi(Address(token))
            to == pair && data.startsWith(selector("balanceOf(address)")) -> abi(Uint256(250))
            // Any other call gets null.
            to == chef && data.startsWith(selector("pendingPST(uint256,address)")) -> abi(Uint256(77))
            else -> null
        }
    }
    private val signer = TransactionSigner()
    private val swap = ProSwapClient(signer)

    @After
    fun tearDown() = chain.close()

    @Test
    fun swapNeedsARouterThenQuotesAndSendsValueToIt() = runBlocking {
        // With no router set, a quote is null and a swap throws IllegalArgumentException.
        assertNull(swap.getSwapQuote(chain.web3j, BigInteger.valueOf(1000), listOf(wrapped, token)))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { swap.swapExactProbeForTokens(chain.web3j, credentials, BigInteger.TEN, token) }
        }
        // A router that gives no quote leaves no minimum output: the swap is refused, not sent.
        swap.routerAddress = "0x00000000000000000000000000000000000000a2"
        swap.wrappedNativeAddress = wrapped
        assertThrows(IllegalStateException::class.java) {
            runBlocking { swap.swapExactProbeForTokens(chain.web3j, credentials, BigInteger.TEN, token) }
        }

        swap.routerAddress = router
        swap.wrappedNativeAddress = wrapped
        val quote = swap.getSwapQuote(chain.web3j, BigInteger.valueOf(1000), listOf(wrapped, token))!!
        // The quote's output is the last element of getAmountsOut.
        assertEquals(BigInteger.valueOf(2000), quote.amountOut)

        // The PROBE amount is sent as the transaction value to the router.
        val result = swap.swapExactProbeForTokens(chain.web3j, credentials, BigInteger.valueOf(1000), token)
        assertEquals(TransactionSigner.TxStatus.PENDING, result.status)
        val tx = chain.sent.single()
        assertEquals(router, tx.to)
        assertEquals(BigInteger.valueOf(1000), tx.value)
        // Transactions are signed for chain 8004.
        assertEquals(8004L, tx.chainId)
        // amountOutMin: 2000 less the default 0.5 % slippage.
        assertTrue(tx.data.contains(Uint256(1990).value.toString(16).padStart(64, '0')))
    }

    @Test
    fun farmingWritesGoToTheMasterChefAndReadsDecode() = runBlocking {
        val farming = FarmingService(signer)
        // With no MasterChef address, the reward read gives zero instead of throwing, while
        // deposit throws.
        assertEquals(BigInteger.ZERO, farming.getPendingReward(chain.web3j, 0, credentials.address))
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { farming.deposit(chain.web3j, credentials, 0, BigInteger.TEN) }
        }

        farming.masterChefAddress = chef
        assertEquals(BigInteger.valueOf(77), farming.getPendingReward(chain.web3j, 0, credentials.address))
        assertEquals(TransactionSigner.TxStatus.PENDING, farming.deposit(chain.web3j, credentials, 3, BigInteger.TEN).status)
        val tx = chain.sent.single()
        assertEquals(chef, tx.to)
        assertEquals(FarmingService.DEPOSIT_GAS_LIMIT, tx.gasLimit)
        // Normalising to a single 0x prefix lets the calldata be compared with the selector, which
        // carries one.
        assertTrue(("0x" + tx.data.removePrefix("0x")).startsWith(selector("deposit(uint256,uint256)")))
    }

    @Test
    fun liquidityAddsProbeAsTxValueAndValuesThePosition() = runBlocking {
        val liquidity = LiquidityManager(swap, signer)
        swap.routerAddress = router
        swap.factoryAddress = factory

        // The last amount, 700, goes out as PROBE in the transaction value.
        liquidity.addLiquidityWithProbe(chain.web3j, credentials, token, BigInteger.valueOf(500), BigInteger.valueOf(700))
        val tx = chain.sent.single()
        assertEquals(router, tx.to)
        assertEquals(BigInteger.valueOf(700), tx.value)
        assertEquals(LiquidityManager.ADD_LIQ_GAS_LIMIT, tx.gasLimit)

        // A 250 / 1000 share of reserves 4000 and 8000 gives 1000 and 2000, and a pool share of
        // 0.25.
        val position = liquidity.getPosition(chain.web3j, token, wrapped, credentials.address)!!
        assertEquals(BigInteger.valueOf(250), position.lpBalance)
        assertEquals(BigInteger.valueOf(1000), position.underlyingA)
        assertEquals(BigInteger.valueOf(2000), position.underlyingB)
        assertEquals(0.25, position.shareOfPool, 1e-9)
        // The pair's token0 is the token, so PROBE's side is reserve1 whichever order the caller names.
        assertEquals(BigInteger.valueOf(2000), liquidity.getPosition(chain.web3j, wrapped, token, credentials.address)!!.underlyingA)

        // Removing a quarter of the pool asks for its share of each reserve, less the 0.5 % slippage.
        swap.wrappedNativeAddress = wrapped
        // Removing 250 LP expects shares 1000 and 2000, less 0.5 %: 995 and 1990.
        liquidity.removeLiquidityWithProbe(chain.web3j, credentials, token, BigInteger.valueOf(250))
        val removal = chain.sent.last().data
        // The two minimums sit next to each other in the calldata, the token's first and PROBE's
        // second, each a 64-digit word.
        assertTrue(removal.contains(Uint256(995).value.toString(16).padStart(64, '0') + Uint256(1990).value.toString(16).padStart(64, '0')))
    }
}
