/*
 * Tests the agent identity and payment protocols against MockChain, a local JSON-RPC endpoint. Its
 * callback answers eth_call by function selector, and it records sent transactions.
 * AgentDiscoveryProtocol reaches the mock through a copy of the supported chain with id 8004 whose
 * rpc points at it. PaymentChannel runs with the mock's web3j, then with one whose server is
 * already shut down, to check limits and budget accounting.
 */
package org.callavia.phoneos.protocol

import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.protocol.erc8004.AgentDiscoveryProtocol
import org.callavia.phoneos.protocol.erc8004.TrustedAgentRegistry
import org.callavia.phoneos.protocol.x402.PaymentChannel
import org.callavia.phoneos.protocol.x402.X402PaymentService
import org.callavia.phoneos.testing.MockChain
import org.callavia.phoneos.testing.MockChain.Companion.abi
import org.callavia.phoneos.testing.MockChain.Companion.selector
import org.callavia.phoneos.wallet.TransactionSigner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Int256
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    private val credentials = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1")
    private val owner = "0x00000000000000000000000000000000000000aa"
    private val wallet = "0x00000000000000000000000000000000000000bb"
    /**
     * Calls are matched on the selector at the start of data; any other selector gets null.
     */
    private val chain = MockChain { _, data ->
        when {
            data.startsWith(selector("ownerOf(uint256)")) -> abi(Address(owner))
            data.startsWith(selector("getAgentWallet(uint256)")) -> abi(Address(wallet))
            data.startsWith(selector("getMetadata(uint256)")) -> abi(Utf8String("ipfs://agent"))
            // The score is an 18-decimal fixed-point value, 750000000000000000 / 10^18 = 0.75,
            // returned together with a count of 4.
            data.startsWith(selector("getSummary(uint256,address,string)")) ->
                abi(Int256(BigInteger("750000000000000000")), Uint256(4))
            else -> null
        }
    }
    private val callavia = AgentDiscoveryProtocol.SUPPORTED_CHAINS.first { it.chainId == 8004L }.copy(rpc = chain.url)

    @After
    fun tearDown() = chain.close()

    @Test
    fun agentIdentityRegistersResolvesAndRates() = runBlocking {
        val protocol = AgentDiscoveryProtocol()
        // Registration returns agent id 1 and sends exactly one transaction. It goes to the
        // identity registry, whose address the mock records in lower case.
        assertEquals(1L, protocol.registerOnChain(credentials, "ipfs://me", callavia, TransactionSigner()))
        val tx = chain.sent.single()
        assertEquals(callavia.identityRegistry.lowercase(), tx.to)
        assertEquals(8004L, tx.chainId)
        // The data is given one 0x prefix whether or not it had one, then checked for the
        // register(string) selector.
        assertTrue(("0x" + tx.data.removePrefix("0x")).startsWith(selector("register(string)")))

        // Owner, wallet and metadata come from the three eth_call answers above.
        val agent = protocol.resolveAgent(7, callavia)!!
        assertEquals(AgentDiscoveryProtocol.DiscoveredAgent(7, owner, wallet, "ipfs://agent", 8004L, "CallaVia"), agent)
        // The 0.75 is compared within 1e-9 because it is a double.
        assertEquals(0.75, TrustedAgentRegistry(protocol).queryChainReputation(7, callavia)!!, 1e-9)
    }

    @Test
    fun paymentsStayWithinLimitsAndFailedOnesGiveTheBudgetBack() = runBlocking {
        val channel = PaymentChannel(X402PaymentService())
        val proxy = "0x00000000000000000000000000000000000000cc"
        fun request(amount: Long) = X402PaymentService.PaymentRequest("0x00000000000000000000000000000000000000dd",
            BigInteger.valueOf(amount), "0x00000000000000000000000000000000000000EE", proxy)

        val paid = channel.executePayment(chain.web3j, credentials, request(400_000), proxy, 8004L, TransactionSigner())
        assertEquals(PaymentChannel.PaymentStatus.CONFIRMED, paid.status)
        assertEquals("0x" + "cd".repeat(32), paid.txHash)
        assertEquals(proxy, chain.sent.single().to)
        // A 400 000 payment leaves 9 600 000, so the daily budget here is 10 000 000.
        assertEquals(BigInteger.valueOf(9_600_000), channel.getRemainingDailyBudget())
        // The lookup still finds the channel with the addresses' letter case swapped.
        val state = channel.getChannelState("0x00000000000000000000000000000000000000DD", "0x00000000000000000000000000000000000000ee")!!
        assertEquals(BigInteger.valueOf(400_000), state.totalSpentWei)
        assertEquals(1, state.completedCount)

        // 2 000 000 fits within the remaining 9 600 000 yet still fails, and today's total stays
        // 400 000.
        val tooBig = channel.executePayment(chain.web3j, credentials, request(2_000_000), proxy, 8004L, TransactionSigner())
        assertEquals(PaymentChannel.PaymentStatus.FAILED, tooBig.status)
        assertEquals(400_000L, channel.getTotalSpentToday())

        // A server started and then shut down leaves a URL that refuses connections, so the
        // payment fails on the network.
        val down = okhttp3.mockwebserver.MockWebServer()
        val unreachable = org.web3j.protocol.Web3j.build(org.web3j.protocol.http.HttpService(down.url("/").toString()))
        down.shutdown()
        val offline = channel.executePayment(unreachable, credentials, request(100_000), proxy, 8004L, TransactionSigner())
        assertEquals(PaymentChannel.PaymentStatus.FAILED, offline.status)
        // The failed send gives its amount back, leaving the total at 400 000. The payment stays
        // recorded under its id with status FAILED.
        assertEquals(400_000L, channel.getTotalSpentToday())
        assertEquals(PaymentChannel.PaymentStatus.FAILED, channel.getPayment(offline.id)?.status)
    }
}
