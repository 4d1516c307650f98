package org.callavia.phoneos.ui.screen.components

import org.junit.Assert.assertEquals
import org.junit.Test

class ChainIdTest {

    @Test
    fun fromSlugIgnoresCaseAndFallsBackToProbe() {
        assertEquals(ChainId.ETH, ChainId.fromSlug("ETH"))
        assertEquals(ChainId.SOLANA, ChainId.fromSlug("solana"))
        assertEquals(ChainId.PROBE, ChainId.fromSlug("ethereum"))
        assertEquals(ChainId.PROBE, ChainId.fromSlug(""))
    }
}
