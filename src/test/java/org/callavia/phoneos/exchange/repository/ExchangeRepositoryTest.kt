/*
 * Exercises the exchange repository's session and money paths against the rig's local server. It
 * covers challenge sign-in with the imported wallet, re-login on an expired session, the start-up
 * id check, and binding and unbinding a phone account. It also covers fund password reset, the
 * encrypted payloads of transfers, orders and withdrawals, and the mall token flow. Each test
 * queues answers with rig.on, and two answers queued for one path are served in order: that is how
 * a success and then a refusal, or an expiry and then data, is staged. After the calls, rig.take
 * fetches each recorded request, and the helpers below rebuild login answers, recover a signer's
 * address and check cipher length.
 */
package org.callavia.phoneos.exchange.repository

import android.util.Base64
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ADDRESS
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ApiCodeException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class ExchangeRepositoryTest {

    private val rig = ExchangeTestRig()
    private val repo = rig.repository
    private val auth = rig.authManager

    @After
    fun stop() = rig.shutdown()

    /**
     * Builds a code 0 login answer whose refresh token is the access token prefixed by r-, adding
     * the mobile key only when one is given. Example: loginAnswer(77, "at-1") yields accessToken
     * at-1, refreshToken r-at-1, user id 77 and the rig's wallet address.
     */
    private fun loginAnswer(userId: Long, token: String, mobile: String? = null) =
        """{"code":0,"data":{"accessToken":"$token","refreshToken":"r-$token","user":{"id":$userId,"walletAddress":"$ADDRESS"${mobile?.let { ",\"mobile\":\"$it\"" } ?: ""}}}}"""

    /**
     * Recovers the address behind a 65-byte signature with web3j, which prefixes the message the
     * Ethereum personal-sign way. Bytes 0 to 31 are r, bytes 32 to 63 are s and byte 64 is v.
     * Keys.getAddress gives lowercase hex without 0x, hence the prefix here and
     * ADDRESS.lowercase() in the asserts.
     */
    private fun signer(message: String, signature: String): String {
        val b = Numeric.hexStringToByteArray(signature)
        val key = Sign.signedPrefixedMessageToKey(message.toByteArray(), Sign.SignatureData(b[64], b.copyOfRange(0, 32), b.copyOfRange(32, 64)))
        return "0x" + Keys.getAddress(key)
    }

    /**
     * Judges by length only: Base64 text that decodes to 256 bytes matches the ciphertext size of
     * a 2048-bit RSA key. Plain or twice-encoded text decodes to another length or throws.
     */
    private fun isRsaCipher(text: String) = Base64.decode(text, Base64.DEFAULT).size == 256

    /** Challenge sign-in with the wallet key; the session then stands; a refusal keeps its code. */
    @Test
    fun signInSignsTheGatewayChallengeAndKeepsTheSession() = runBlocking {
        rig.importWallet()
        rig.on("POST", "/api/v1/auth/challenge", ok("""{"nonce":"n-1"}"""))
        // This second answer for the same path is served only on the next sign-in, after the
        // tokens are cleared below.
        rig.on("POST", "/api/v1/auth/probePhoneLogin", loginAnswer(77, "at-1"))
        rig.on("POST", "/api/v1/auth/probePhoneLogin", """{"code":8055,"message":"bound elsewhere"}""")

        // With no tokens, the call runs the challenge and then the login, signing with the wallet
        // imported above.
        assertTrue(repo.ensureAuthenticated())
        assertEquals(ADDRESS, JsonParser.parseString(rig.take("/api/v1/auth/challenge").body.readUtf8()).asJsonObject["address"].asString)
        val login = JsonParser.parseString(rig.take("/api/v1/auth/probePhoneLogin").body.readUtf8()).asJsonObject
        // The message is rebuilt from the nonce the server gave and the ts the app sent, so the
        // recovered signer proves the app signed exactly that text.
        val message = auth.buildLoginMessage(ADDRESS, "n-1", login["ts"].asLong)
        assertEquals(ADDRESS.lowercase(), signer(message, login["signature"].asString))
        assertEquals(77L, repo.getUserId())
        assertEquals("at-1", auth.getAccessToken())

        // With the session standing, the call returns true without a new request. Every earlier
        // request was taken, so an empty queue on the next line proves none went out.
        assertTrue(repo.ensureAuthenticated())
        assertNull(rig.requests.poll())

        // Clearing the tokens forces a fresh sign-in, which meets the queued refusal.
        // ensureAuthenticated then returns false rather than throwing, and the refusal's code
        // stays readable afterwards.
        auth.clearTokens()
        assertFalse(repo.ensureAuthenticated())
        assertEquals(8055, repo.getLastLoginError()?.code)
    }

    /**
     * An expired session (9999) signs in again as the bound session it was
     * and the call is retried with the new token; a bound account's phone does not wipe it.
     */
    @Test
    fun expiredBoundSessionSignsInAgainAndRetries() = runBlocking {
        rig.importWallet()
        auth.saveTokens("old", "r-old", 77, boundAccount = true)
        val path = "/prozuul/userProbe/userUser/getUserUserById/77"
        // The first answer expires the session; the second answers the retried call.
        rig.on("GET", path, """{"code":9999,"message":"expired"}""")
        rig.on("GET", path, ok("""{"userId":77,"mobile":"13812345678","inviteCode":"INV7"}"""))
        rig.on("POST", "/api/v1/auth/challenge", ok("""{"nonce":"n-2"}"""))
        rig.on("POST", "/api/v1/auth/probePhoneLogin", loginAnswer(77, "at-2", mobile = "13812345678"))

        // One call covers the whole path: the 9999 answer, then the challenge and login with nonce
        // n-2, then the same GET again.
        val info = repo.getUserInfo().getOrThrow()
        assertEquals("13812345678", info.mobile)
        // The first attempt carries the old token, the session's uid and the client type as
        // headers; the retry carries the token from the new login.
        val first = rig.take(path)
        assertEquals("old", first.getHeader("accessToken"))
        assertEquals("77", first.getHeader("uid"))
        assertEquals("android", first.getHeader("clienttype"))
        assertEquals("at-2", rig.take(path).getHeader("accessToken"))
        // The login answer includes a mobile, yet the session stays marked as bound.
        assertTrue(auth.isBoundAccount())
        // The invite code comes from the user info answer of the retried call.
        assertEquals("INV7", repo.inviteCode)
    }

    /** A bound session passes the start-up check; another user id wipes the session. */
    @Test
    fun startUpCheckKeepsBoundSessionsAndDropsForeignIds() = runBlocking {
        // No wallet is imported here, because the check only reads the user info and never signs
        // in.
        auth.saveTokens("t", "r", 77, boundAccount = true)
        val path = "/prozuul/userProbe/userUser/getUserUserById/77"
        rig.on("GET", path, ok("""{"userId":77,"mobile":"13812345678"}"""))
        rig.on("GET", path, ok("""{"userId":78}"""))

        // The first answer has the same user id, 77, so the session survives. The second has 78,
        // so the check returns false and the tokens are gone.
        assertTrue(repo.checkIdConsistency())
        assertTrue(auth.isAuthenticated())
        assertFalse(repo.checkIdConsistency())
        assertFalse(auth.isAuthenticated())
    }

    /** Bind by wallet signature; the bound session is adopted and the phone shown masked. */
    @Test
    fun bindingSignsTheChallengeAndAdoptsTheBoundSession() = runBlocking {
        rig.importWallet()
        rig.on("POST", "/prozuul/userProbe/userLogin/user/probePhoneBindChallenge", ok("""{"challenge":"bind-me","nonce":"n-3"}"""))
        // The bound session's tokens come back as the response headers accessToken and
        // refreshToken, while the body holds the user.
        rig.on("POST", "/prozuul/userProbe/userLogin/user/bindProbePhoneBySign",
            ok("""{"user":{"id":88,"mobile":"13812345678"}}"""), headers = mapOf("accessToken" to "bt", "refreshToken" to "br"))

        // Fetches the bind challenge, signs its challenge text with the wallet, then posts the
        // bind with the account, the code and the signature.
        val resp = repo.bindWalletToAccount("13812345678", "mobile", "123456", null).getOrThrow()
        // Taken without checks: its answer only supplies the text bind-me that the signature must
        // cover.
        rig.take("/prozuul/userProbe/userLogin/user/probePhoneBindChallenge")
        val sent = JsonParser.parseString(rig.take("/prozuul/userProbe/userLogin/user/bindProbePhoneBySign").body.readUtf8()).asJsonObject
        assertEquals("13812345678", sent["account"].asString)
        // None of the call's arguments is 86, yet the body carries countryCode 86.
        assertEquals("86", sent["countryCode"].asString)
        assertEquals(ADDRESS.lowercase(), signer("bind-me", sent["signature"].asString))
        // Masking keeps the first three and last four digits, so 13812345678 becomes 138****5678.
        assertEquals("138****5678", resp.mobileMasked)

        // Adopting switches the repository to the bound user, 88, taken from the response.
        assertTrue(repo.adoptBoundSession(resp))
        assertTrue(repo.isBoundSession)
        assertEquals(88L, repo.getUserId())
    }

    /** Unbind code and unbind; the session is cleared and the wallet marked for no auto sign-in. */
    @Test
    fun unbindSendsTheCodeThenUnbindsAndClearsTheSession() = runBlocking {
        auth.saveTokens("t", "r", 88, boundAccount = true)
        rig.on("POST", "/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode", ok("null"))
        rig.on("POST", "/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount", ok("""{"unboundWalletMasked":"0x12***ab","rebound":false}"""))

        // The answer's data is null, yet the result still carries code 1.
        assertEquals(1, repo.sendUnbindVerifyCode("13812345678", "mobile", "86").getOrThrow().code)
        val form = rig.take("/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode").body.readUtf8()
        // The body is form-encoded, not JSON. Passing it as the assertion message shows the whole
        // form if the check fails.
        assertTrue(form, form.contains("account=13812345678") && form.contains("countryCode=86"))
        val resp = repo.unbindProbePhoneFromAccount("13812345678", "mobile", "654321").getOrThrow()
        assertEquals("0x12***ab", resp.unboundWalletMasked)
        // After the unbind answer, the test relies on this call to end the session, which the next
        // line checks.
        repo.clearSessionForUnbind()
        assertFalse(auth.isAuthenticated())
    }

    /** A forgotten fund password is reset by signing the server's challenge; the new one goes RSA-encrypted. */
    @Test
    fun fundPasswordResetSignsTheChallengeAndSendsTheNewPasswordEncrypted() = runBlocking {
        // Both a wallet, to sign the challenge, and a session are set up before the reset.
        rig.importWallet()
        auth.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/userProbe/userUser/probePhoneAssetPwdResetChallenge", ok("""{"challenge":"reset-me","nonce":"n-4"}"""))
        rig.on("POST", "/prozuul/userProbe/userUser/resetAssetPwdByProbePhoneSign", ok("true"))

        // Asks for a reset challenge, signs its text reset-me, then sends the nonce, the signature
        // and the new password.
        assertTrue(repo.resetFundPasswordByWalletSign("Abcdefg123").isSuccess)
        rig.take("/prozuul/userProbe/userUser/probePhoneAssetPwdResetChallenge")
        val sent = JsonParser.parseString(rig.take("/prozuul/userProbe/userUser/resetAssetPwdByProbePhoneSign").body.readUtf8()).asJsonObject
        assertEquals("n-4", sent["nonce"].asString)
        assertEquals(ADDRESS.lowercase(), signer("reset-me", sent["signature"].asString))
        // The password field must hold a 256-byte cipher rather than the typed text.
        assertTrue(isRsaCipher(sent["newPwd"].asString))
    }

    /** A fiat transfer travels as one aesToken, encoded once, so the server reads Base64. */
    @Test
    fun fiatTransferCarriesItsCipherEncodedOnce() = runBlocking {
        auth.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/fiatProbe/fiatAssetTransOperatin/userAssetTrans", ok("true"))

        assertTrue(repo.fiatAssetTransfer(1, "USDT", 5.0, 1).isSuccess)
        val req = rig.take("/prozuul/fiatProbe/fiatAssetTransOperatin/userAssetTrans")
        // queryParameter undoes URL encoding exactly once, so the value must already be Base64 of
        // a 256-byte cipher. Text encoded twice would not decode to that length.
        assertTrue(isRsaCipher(req.requestUrl!!.queryParameter("aesToken")!!))
        // Everything travels in the query, so the POST body is empty.
        assertEquals(0L, req.bodySize)
    }

    /** A spot buy goes as an RSA-encrypted body to bbtradeBuy; server refusals come back translated. */
    @Test
    fun spotBuyIsSentEncryptedAndRefusalsAreTranslated() = runBlocking {
        auth.saveTokens("t", "r", 77)
        // The order id answer is a JSON string, hence the escaped quotes inside ok().
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeBuy", ok("\"o-1\""))
        rig.on("POST", "/prozuul/exOrderV3/orderManage/bbtradeSell", """{"code":10517,"message":"limit"}""")

        assertEquals("o-1", repo.placeBuyOrder("TCO/SHKD", 1.5, 2.0).getOrThrow())
        // The request body is the cipher written as a JSON string, so its quotes are trimmed
        // before the length check.
        assertTrue(isRsaCipher(rig.take("/prozuul/exOrderV3/orderManage/bbtradeBuy").body.readUtf8().trim('"')))
        // The sell answer is a raw refusal with code 10517, so the call fails with an
        // ApiCodeException carrying that code.
        val e = repo.placeSellOrder("TCO/SHKD", 1.5, 2.0, "MARKET").exceptionOrNull() as ApiCodeException
        assertEquals(10517, e.code)
        // The message is the app's own text for code 10517, not the server's "limit".
        assertEquals("今日提取笔数已达上限，请明日再试", e.message)
    }

    /** Withdraw sends camelCase keys with the fund password RSA-encrypted; no chain key when none is given. */
    @Test
    fun withdrawEncryptsThePasswordAndRefusesABlankOne() = runBlocking {
        auth.saveTokens("t", "r", 77)
        rig.on("POST", "/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin", ok("true"))

        // No chain is passed in this call, so the body must lack chainType.
        assertTrue(repo.withdraw("USDT", 10.0, "0xabc", "Pwd12345").isSuccess)
        val sent = JsonParser.parseString(rig.take("/prozuul/exAssetV3/exchangeWithdrewtOperatin/withdrewCoin").body.readUtf8()).asJsonObject
        assertEquals("0xabc", sent["toAddress"].asString)
        // userId comes from the saved session, 77, and not from the call's arguments.
        assertEquals(77L, sent["userId"].asLong)
        assertTrue(isRsaCipher(sent["password"].asString))
        assertFalse(sent.has("chainType"))

        // A blank password fails before any request leaves, as the empty queue on the next line
        // shows.
        assertTrue(repo.withdraw("USDT", 10.0, "0xabc", " ").isFailure)
        assertNull(rig.requests.poll())
    }

    /** Mall token check, partner credit, and the extract records of the mall. */
    @Test
    fun shkdTokenIsVerifiedCreditedAndListed() = runBlocking {
        auth.saveTokens("t", "r", 77)
        // The first answer is an HTTP 410; the second, successful answer serves the next verify.
        rig.on("GET", "/proai/exchange/verify_token", "{}", code = 410)
        rig.on("GET", "/proai/exchange/verify_token", ok("""{"exchange_id":5,"mall_uid":9,"amount":120,"expires_at":"x","ref":"R"}"""))
        // A bare {} answer with no code wrapper still counts as success for the credit.
        rig.on("POST", "/proai/exchange/confirm_credit", "{}")
        rig.on("GET", "/proai/aitv/progold/extract/records", """[{"outOrderNo":"A1","score":"3"}]""")

        // The 410 comes back as the app's expired-QR message rather than as the server's body.
        assertEquals("二维码已过期, 请回到商城重新发起", repo.verifyExchangeToken("tok&1").exceptionOrNull()?.message)
        // The ampersand survives inside the one token parameter, so the token is URL-encoded
        // rather than splitting the query.
        assertEquals("tok&1", rig.take("/proai/exchange/verify_token").requestUrl!!.queryParameter("token"))
        val info = repo.verifyExchangeToken("tok").getOrThrow()
        assertEquals(120, info.amount)
        // The exchange id 5 from the verify answer and the session's user id 77 go out under
        // snake_case keys.
        assertTrue(repo.confirmShkdCredit(info.exchangeId, repo.getUserId()).isSuccess)
        val credit = JsonParser.parseString(rig.take("/proai/exchange/confirm_credit").body.readUtf8()).asJsonObject
        assertEquals(5L, credit["exchange_id"].asLong)
        assertEquals(77L, credit["probe_phone_user_id"].asLong)
        // The records answer is a bare array with no wrapper and still parses.
        assertEquals("A1", repo.getShkdExtractHistory(1, 20).getOrThrow().single().outOrderNo)
    }
}
