/*
 * Composes AiCardComposable with risk and auth envelopes. It counts its confirm and expire
 * callbacks, and checks that a live status from the store removes the card's buttons.
 */
package org.callavia.phoneos.ui.cards

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiCardComposableTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val fields = listOf(CardField(label = "金额", value = "8,500 USDT"))

    @Test
    fun pendingRiskCardConfirmsAndAnExpiredAuthCardReportsExpiryOnce() {
        var confirmed = 0
        var expired = 0
        // Expiry a minute ahead keeps the risk card pending, with its confirm button, for the
        // whole test.
        val risk = AiCardEnvelope.RiskCard("r1", "Large transfer", fields, listOf("New address"), expiresAtMs = System.currentTimeMillis() + 60_000)
        // expiresAtMs 1 is long past, so the auth card is already expired when first composed.
        val auth = AiCardEnvelope.AuthCard("a1", "Authorise", fields, expiresAtMs = 1L)
        compose.setContent {
            Column {
                AiCardComposable(risk, onConfirm = { confirmed++ })
                AiCardComposable(auth, onExpire = { expired++ })
            }
        }

        compose.onNodeWithText(risk.confirmLabel).performClick()
        // waitForIdle lets pending effects run before the counters are read.
        compose.waitForIdle()
        assertEquals(1, confirmed)
        // Exactly 1 means expiry is reported once, even across recompositions.
        assertEquals(1, expired)
        compose.onNodeWithText("已失效").assertExists()
    }

    @Test
    fun liveStatusFromTheStoreMakesTheCardTerminalWithoutButtons() {
        val auth = AiCardEnvelope.AuthCard("a2", "Authorise", fields, expiresAtMs = System.currentTimeMillis() + 60_000)
        // The expiry is in the future, so only liveStatus CONFIRMED can be what hides the confirm
        // button.
        compose.setContent { AiCardComposable(auth, liveStatus = AiCardStatus.CONFIRMED) }

        compose.onNodeWithText("Authorise").assertExists()
        compose.onNodeWithText(auth.confirmLabel).assertDoesNotExist()
    }
}
