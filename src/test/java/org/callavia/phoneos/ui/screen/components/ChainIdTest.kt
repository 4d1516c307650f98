/*
 * Checks ChainId.fromSlug and the chain chip and bubble composables. fromSlug must match slugs
 * without regard to case and return PROBE for anything unknown or empty. The chips must show chain
 * names, report taps and colour the active chip differently, and the bubbles must show a short
 * code only when a label is wanted.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callavia.phoneos.testing.textColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChainIdTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun fromSlugIgnoresCaseAndFallsBackToProbe() {
        assertEquals(ChainId.ETH, ChainId.fromSlug("ETH"))
        assertEquals(ChainId.SOLANA, ChainId.fromSlug("solana"))
        // "ethereum" is not one of the slugs, so it falls back like any unknown value.
        assertEquals(ChainId.PROBE, ChainId.fromSlug("ethereum"))
        assertEquals(ChainId.PROBE, ChainId.fromSlug(""))
    }

    @Test
    fun chipsShowTheChainAndClickAndBubblesShowTheShortCode() {
        val taps = mutableListOf<ChainId>()
        compose.setContent {
            Column {
                ChainChip(ChainId.ETH, active = false, onClick = { taps += ChainId.ETH })
                ChainChip(ChainId.TRON, active = true, onClick = { taps += ChainId.TRON })
                ChainBubble(ChainId.POLYGON)
                ChainBubble(ChainId.BSC, showLabel = false)
            }
        }

        compose.onNodeWithText("Ethereum").performClick()
        compose.onNodeWithText("TRON").performClick()
        assertEquals(listOf(ChainId.ETH, ChainId.TRON), taps)
        // textColor reads each label's colour, so the active and inactive chips must differ.
        assertNotEquals(compose.onNodeWithText("Ethereum").textColor(), compose.onNodeWithText("TRON").textColor())
        compose.onNodeWithText("POL").assertExists()
        // With showLabel false, the bubble shows no short code.
        compose.onNodeWithText("BSC").assertDoesNotExist()
    }
}
