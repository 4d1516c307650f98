package org.komputing.kbip44

/**
 * @param hardened a flag that indicates if this element is hardened, which means additional constraints
 */
data class BIP44Element(val hardened: Boolean,
                        /**
                         * @param number the number of the element
                         */
                        val number: Int) {
    /**
     * Sets bit 31, so hardened 44 (0x2C) becomes 0x8000002C, a negative Int.
     */
    val numberWithHardeningFlag = if (hardened) number or 0x80000000.toInt() else number
}
