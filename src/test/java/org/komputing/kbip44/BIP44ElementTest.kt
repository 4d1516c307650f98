/*
 * Checks that a hardened element's number is 44 with bit 31 set (0x8000002C), while an unhardened
 * one stays 44.
 */
package org.komputing.kbip44

import org.junit.Assert.assertEquals
import org.junit.Test

class BIP44ElementTest {
    @Test
    fun hardeningSetsBit31Only() {
        assertEquals(0x8000002C.toInt(), BIP44Element(true, 44).numberWithHardeningFlag)
        assertEquals(44, BIP44Element(false, 44).numberWithHardeningFlag)
    }
}
