/*
 * Robolectric tests for SystemTools' fixed content. They cover the customer-service card's three
 * options, each id resolving to a target and unknown ids to null, and concept lookup by term or
 * alias, with case and surrounding spaces ignored.
 */
package org.callavia.phoneos.usecase

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SystemToolsTest {

    /**
     * Only an application context is needed; the card and glossary are built in.
     */
    private val tools = SystemTools(ApplicationProvider.getApplicationContext())

    @Test
    fun customerServiceCardOffersThreeChannelsThatResolveToTargets() {
        val card = tools.getCustomerServiceEntries()
        // Card ids carry the "cs_" prefix.
        assertTrue(card.cardId.startsWith("cs_"))
        // The options must keep this order; the next check pairs each one with its target by
        // position.
        assertEquals(listOf("probe_smile", "cs_group", "work_order"), card.options.map { it.id })
        assertEquals(
            listOf(
                "probephone://im/chat/pgold_proai_smile",
                "probephone://im/group/probephone_cs",
                "https://support.example/support",
            ),
            card.options.map { tools.resolveCustomerServiceTarget(it.id) },
        )
        // An unknown option id resolves to null.
        assertNull(tools.resolveCustomerServiceTarget("nope"))
    }

    @Test
    fun conceptLookupMatchesTermOrAliasIgnoringCase() {
        // Uppercase text with spaces around it still finds the term.
        val card = tools.lookupConcept("  SLIPPAGE ")!!
        assertEquals("Slippage", card.title)
        assertTrue(card.body.startsWith("The difference between the price"))
        assertTrue(card.keyConcepts.size <= 3)
        // Related concepts number at most three, exclude the term itself and share its first
        // letter.
        assertTrue(card.keyConcepts.all { it.term != "Slippage" && it.term.startsWith("S") })

        // An alias matches in lowercase and leads to its main entry.
        assertEquals("Stablecoin", tools.lookupConcept("usdt")?.title)
        assertNull(tools.lookupConcept("no such thing"))
        // Blank input finds nothing.
        assertNull(tools.lookupConcept(" "))
    }
}
