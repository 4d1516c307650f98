/*
 * Exercises Web3Repository against a MockWebServer that speaks JSON-RPC: balances, signed sends,
 * faucet and reward claims, epochs, scores and agent records. repository answers the
 * client-version, nonce, gas-price and raw-send calls the same way in every test. It records each
 * raw transaction and hands other methods to the test's lambda, then starts the server and
 * connects. Sent transactions are decoded back from sentRaw so their fields can be asserted.
 */
package org.callavia.phoneos.blockchain

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockWebServer
import org.callavia.phoneos.blockchain.data.Web3Repository
import org.callavia.phoneos.blockchain.domain.model.TransactionStatus
import org.callavia.phoneos.testing.RpcDispatcher
import org.callavia.phoneos.wallet.Web3jRegistry
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Bool
import org.web3j.abi.datatypes.Utf8String
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder

@RunWith(RobolectricTestRunner::class)
class Web3RepositoryTest {

    private val server = MockWebServer()
    /**
     * A fixed private key keeps the sender address and signatures the same on every run.
     */
    private val credentials = Credentials.create("4c0ab6625fdd4b97f9725e3f91fdaabefeb6d482746a4af40f53399132fc61c1")
    private val sentRaw = mutableListOf<String>()

    /**
     * Encodes one uint256 as a 32-byte ABI word and wraps it as a 0x-prefixed JSON string, the
     * shape of an eth_call result.
     */
    private fun uint(v: Long) = "\"0x" + FunctionEncoder.encodeConstructor(listOf(Uint256(v))) + "\""
    /**
     * Keccak-256 of the signature text, cut to "0x" plus eight hex digits: the four-byte selector
     * that starts eth_call data.
     */
    private fun sel(signature: String) = Hash.sha3String(signature).substring(0, 10)

    private fun repository(answer: (String, JSONArray) -> String?): Web3Repository {
        server.dispatcher = RpcDispatcher { method, params ->
            when (method) {
                "web3_clientVersion" -> "\"mock/1.0\""
                "eth_getTransactionCount" -> "\"0x7\""
                "eth_gasPrice" -> "\"0x3b9aca00\""
                "eth_sendRawTransaction" -> {
                    // Sends are appended in order, so a test that sends twice can destructure them
                    // by position. Every send gets the same fake hash.
                    sentRaw += params.getString(0)
                    "\"0x" + "ab".repeat(32) + "\""
                }
                else -> answer(method, params)
            }
        }
        server.start()
        return Web3Repository(Web3jRegistry(OkHttpClient())).also {
            // The repository reports not connected until connect succeeds against the started
            // server.
            assertFalse(it.isConnected())
            assertTrue(it.connect(server.url("/rpc").toString()))
            assertTrue(it.isConnected())
        }
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun balanceAddsPendingRewardsAndSendSignsForChain8004() = runBlocking {
        val repo = repository { method, params ->
            when (method) {
                "eth_getBalance" -> "\"0x14d1120d7b160000\""
                "eth_call" -> if (params.getJSONObject(0).getString("data").startsWith(sel("pendingRewards(address)")))
                    // Only the pendingRewards selector gets a value, 2 × 10^18, which the
                    // repository must report as 2.
                    uint(2_000_000_000_000_000_000) else null
                else -> null
            }
        }

        val balance = repo.getBalance(credentials.address)
        assertEquals(0, BigDecimal("1.5").compareTo(balance.balanceProbe))
        assertEquals(0, BigDecimal("2").compareTo(balance.pendingRewards))

        val to = "0x1111111111111111111111111111111111111111"
        // 0.25 must become 0.25 × 10^18 = 250000000000000000 in the signed value. The nonce 7
        // comes from the canned transaction count. No eth_chainId reply is given here, yet the
        // signature carries chain 8004.
        val result = repo.sendProbe(credentials, to, BigDecimal("0.25"))
        assertEquals(TransactionStatus.PENDING, result.status)
        assertEquals("0x" + "ab".repeat(32), result.hash)
        val tx = TransactionDecoder.decode(sentRaw.single()) as SignedRawTransaction
        assertEquals(8004L, tx.chainId)
        assertEquals(to, tx.to)
        assertEquals(BigInteger("250000000000000000"), tx.value)
        assertEquals(BigInteger.valueOf(7), tx.nonce)
        assertEquals(credentials.address, tx.from)
    }

    @Test
    fun faucetFallsBackToFixedGasAndClaimUsesTheRewardsContract() = runBlocking {
        val repo = repository { method, _ ->
            when (method) {
                "eth_estimateGas" -> if (sentRaw.isEmpty()) null else "\"0xc350\""
                "eth_call" -> uint(500_000_000_000_000_000)
                else -> null
            }
        }

        val faucet = repo.callFaucet(credentials)
        val claim = repo.claimReward(credentials)
        assertEquals(TransactionStatus.PENDING, faucet.status)
        assertEquals(TransactionStatus.PENDING, claim.status)

        val (faucetTx, claimTx) = sentRaw.map { TransactionDecoder.decode(it) as SignedRawTransaction }
        assertEquals("0x1b3d5e7f9a2c4e6a8b0d2f4a6c8e0a2b4d6f8a0b", faucetTx.to.lowercase())
        assertEquals(BigInteger.valueOf(100_000), faucetTx.gasLimit)
        assertTrue(faucetTx.data.contains(credentials.address.removePrefix("0x").lowercase()))
        assertEquals("0xaf9271f6b2b9c4de0c1e2a5b8f3c6d9e0f1a2b3c", claimTx.to.lowercase())
        assertEquals(BigInteger.valueOf(60_000), claimTx.gasLimit)
        assertEquals(0, BigDecimal("0.5").compareTo(repo.getPendingRewards(credentials.address)))
    }

    @Test
    fun epochScoreAndAgentComeFromTheChain() = runBlocking {
        val agentTuple = FunctionEncoder.encodeConstructor(
            listOf(
                Address("0x2222222222222222222222222222222222222222"), Utf8String("trader"), Bool(true),
                Uint256(12), Uint256(3), Uint256(BigInteger.TEN.pow(18)), Uint256(100), Uint256(11), Utf8String("bafy"),
            )
        )
        // The assertions read the first word as the score times 100 (8750 gives 87.5), the seventh
        // as rank 5 and the eighth as 42 participants.
        val score = FunctionEncoder.encodeConstructor(
            listOf(8750L, 9000L, 8000L, 7000L, 6000L, 1234L, 5L, 42L).map { Uint256(it) }
        )
        val repo = repository { method, params ->
            when (method) {
                "eth_blockNumber" -> "\"0x4d2\""
                "eth_chainId" -> "\"0x1f44\""
                "eth_call" -> {
                    val data = params.getJSONObject(0).getString("data")
                    when {
                        data.startsWith(sel("getScore(address)")) -> "\"0x$score\""
                        data.startsWith(sel("getAgent(address)")) -> "\"0x$agentTuple\""
                        else -> null
                    }
                }
                else -> null
            }
        }

        // Expected: epoch 2 spanning blocks 1000 to 1499 with 265 left. That fits 500-block epochs
        // and a current block 265 short of 1499.
        val epoch = repo.getCurrentEpoch()
        assertEquals(2L, epoch.currentEpoch)
        assertEquals(BigInteger.valueOf(1000), epoch.epochStartBlock)
        assertEquals(BigInteger.valueOf(1499), epoch.epochEndBlock)
        assertEquals(265L, epoch.blocksRemaining)
        assertEquals(8004L, repo.getChainId())

        val pob = repo.getPoBScore(credentials.address)
        assertEquals(87.5, pob.overallScore, 1e-9)
        assertEquals(5, pob.rank)
        assertEquals(42, pob.totalParticipants)

        // The tuple's fourth word gives epochsSurvived 12, and its 10^18 word becomes a
        // newtonBalance of 1.
        val agent = repo.getAgentInfo(credentials.address)
        assertEquals("trader", agent.agentType)
        assertTrue(agent.isActive)
        assertEquals(12L, agent.epochsSurvived)
        assertEquals(0, BigDecimal.ONE.compareTo(agent.newtonBalance))
        assertEquals("bafy", agent.ipfsCid)
    }
}
