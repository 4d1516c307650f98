/*
 * Drives the binding, unbinding and banner view models against an ExchangeTestRig that answers
 * canned responses by method and path, then checks the recorded requests and the auth manager's
 * state. Each test registers its routes before building its view model, then calls the setters,
 * sendCode and submit in that order, polling with until for the state change that marks each step
 * done. A collector started when the class is constructed copies every BindingFlowSignal emission
 * into signals, so the banner test can check what its tap asked for; stop cancels it and shuts the
 * rig down.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.ui.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Binding the wallet to an old account, unbinding it, and the prompts that lead there. */
@RunWith(RobolectricTestRunner::class)
class BindingTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val rig = ExchangeTestRig(routeAllHosts = true)
    private val signals = mutableListOf<String>()
    /**
     * Unconfined runs the launch body on the constructing thread up to its first suspension, so
     * the subscription is in place before any test body runs.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined).apply {
        launch { BindingFlowSignal.signals.collect { signals += it } }
    }

    @After
    fun stop() {
        // BindingFlowSignal.signals is reached through the type, not through this instance, so an
        // uncancelled collector would keep appending later tests' emissions to a stale list.
        collector.cancel()
        rig.shutdown()
    }

    /** A code is sent to the mobile with its country code, the signed bind is confirmed and its session adopted. */
    @Test
    fun bindingSendsTheCodeThenBindsAndAdoptsTheSession() {
        rig.importWallet()
        rig.on("POST", "/prozuul/userProbe/userLogin/sms/login/verifycode", ok("null"))
        rig.on("POST", "/prozuul/userProbe/userLogin/user/probePhoneBindChallenge", ok("""{"challenge":"bind-me","nonce":"n-3"}"""))
        // The new tokens come back as response headers while user id 88 is in the body; the last
        // two asserts of this test check that both were taken up.
        rig.on("POST", "/prozuul/userProbe/userLogin/user/bindProbePhoneBySign",
            ok("""{"user":{"id":88,"mobile":"85291234567"}}"""), headers = mapOf("accessToken" to "bt", "refreshToken" to "br"))
        rig.on("GET", "/prozuul/userProbe/userLogin/user/checkWalletBinding", ok("""{"bound":true,"userId":88}"""))
        val vm = AddressBindingViewModel(rig.repository)

        vm.setCountryCode(CountryCodes.byDial("852").dial)
        // The surrounding spaces are deliberate: the query below must read "91234567", so the
        // number is trimmed before it is sent.
        vm.setAccount(" 91234567 ")
        vm.sendCode()
        // A positive countdown is the sign that sendCode has gone through, so the request is
        // recorded by then and take can find it.
        until("the code countdown") { vm.state.value.codeCountdown > 0 }
        // The mobile and country code are read from the query string, even though the route is a
        // POST.
        val sent = rig.take("/prozuul/userProbe/userLogin/sms/login/verifycode").requestUrl!!
        assertEquals("91234567", sent.queryParameter("mobile"))
        assertEquals("852", sent.queryParameter("countryCode"))

        // The letter makes this seven characters, yet the bind below is expected to finish with no
        // errorMsg.
        vm.setVerifyCode("12a3456")
        vm.submit()
        // Waiting for either outcome turns a failed bind into the errorMsg assertion instead of a
        // timeout.
        until("the bound result") { vm.state.value.boundResult != null || vm.state.value.errorMsg != null }
        assertEquals(null, vm.state.value.errorMsg)
        assertTrue(rig.repository.isBoundSession)
        assertEquals(88L, rig.authManager.getUserId())
    }

    /** The unbind code and the unbind clear the session. */
    @Test
    fun unbindClearsTheSession() {
        // The session starts out marked as bound, so the unbind has something to clear.
        rig.authManager.saveTokens("t", "r", 88, boundAccount = true)
        rig.on("POST", "/prozuul/userProbe/userLogin/user/sendUnbindVerifyCode", ok("null"))
        rig.on("POST", "/prozuul/userProbe/userLogin/user/unbindProbePhoneFromAccount", ok("""{"unboundWalletMasked":"0x12***ab","rebound":false}"""))
        val vm = UnbindWalletViewModel(rig.repository)
        vm.setAccount("13812345678")
        vm.sendCode()
        until("the code countdown") { vm.state.value.codeCountdown > 0 }
        vm.setVerifyCode("654321")
        vm.submit()
        until("the unbind result") { vm.state.value.result != null || vm.state.value.errorMsg != null }
        assertEquals("0x12***ab", vm.state.value.result!!.unboundWalletMasked)
        assertFalse(rig.authManager.isAuthenticated())
    }

    /** The banner shows for an unbound account and its tap asks for the binding screen; a bound account sees none. */
    @Test
    fun bannerShowsForUnboundAccountsAndAsksForBinding() {
        // Saved without boundAccount, so the account counts as unbound and the banner shows.
        rig.authManager.saveTokens("t", "r", 77)
        compose.setContent { BindOldAccountBanner(viewModel = BindPromptViewModel(rig.authManager)) }
        compose.onNodeWithText("当前账号未绑定", substring = true).performClick()
        until("the binding signal") { signals.isNotEmpty() }
        assertEquals(listOf("navigate_to_binding"), signals)

        // A fresh view model built after the same auth manager is marked bound must not want the
        // banner.
        assertFalse(BindPromptViewModel(rig.authManager.apply { saveTokens("t", "r", 77, boundAccount = true) }).shouldShow)
    }
}
