/*
 * Maps chain or token keys to packed ARGB colour values for display.
 */
package org.callavia.phoneos.wallet

object ChainBrandColors {
    private val map = mapOf(
        "probe" to 0xFFFF752BL,
        "rydberg" to 0xFFFFA168L,
        "eth" to 0xFF627EEAL,
        "bsc" to 0xFFF3BA2FL,
        "polygon" to 0xFF8247E5L,
        "base" to 0xFF0052FFL,
        "tron" to 0xFFE50914L,
        "bitcoin" to 0xFFF7931AL,
        "solana" to 0xFF14F195L,
        "usdt" to 0xFF26A17BL,
    )
    /**
     * Lookup is exact and case-sensitive, and any key not in the map gets one shared fallback
     * colour.
     */
    fun argb(key: String): Long = map[key] ?: 0xFF9D9C9AL
}
