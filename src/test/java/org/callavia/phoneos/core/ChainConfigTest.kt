/*
 * Checks that ChainConfig resolves chains by id and by key and builds RPC, transaction and address
 * URLs from them. It also checks that ChainProvider's list is built on the same catalogue.
 */
package org.callavia.phoneos.core

import org.callavia.phoneos.explorer.ChainProvider
import org.callavia.phoneos.explorer.ChainType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChainConfigTest {

    @Test
    fun lookupsResolveTheCatalogueAndTheExplorerChainsDeriveFromIt() {
        // Chain id 8004 and key "rydberg" both lead to the entry that is also DEFAULT_CHAIN.
        assertEquals(ChainConfig.RYDBERG, ChainConfig.findByChainId(8004L))
        assertEquals(ChainConfig.DEFAULT_CHAIN, ChainConfig.findByKey("rydberg"))
        assertEquals("https://scan.samplechain.example/chain/rydberg-rpc", ChainConfig.getRpcUrl(8004L))
        assertEquals("https://scan.samplechain.example/rydberg/tx/0xabc", ChainConfig.getTxUrl(8004L, "0xabc"))
        assertEquals(
            ChainConfig.ETHEREUM.blockExplorerUrl + "/address/0x1",
            ChainConfig.getAddressUrl(ChainConfig.ETHEREUM.chainId, "0x1"),
        )
        // An id missing from the catalogue gives null instead of a URL.
        assertNull(ChainConfig.getTxUrl(999_999L, "0xabc"))

        // ChainProvider takes names and symbols from the catalogue, one entry per core chain plus TON.
        assertEquals(ChainConfig.ALL_CHAINS.size + 1, ChainProvider.ALL.size)
        assertEquals(ChainConfig.RYDBERG.nativeCurrency.symbol, ChainProvider.get(ChainType.RYDBERG).symbol)
    }
}
