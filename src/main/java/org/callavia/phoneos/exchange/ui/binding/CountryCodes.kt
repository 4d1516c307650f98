package org.callavia.phoneos.exchange.ui.binding

object CountryCodes {
    val DEFAULT = Country("🇨🇳", "China", "中国", "86", "CN")

    val ALL: List<Country> = COMMON + OTHERS

    /**
     * Never returns null. The first match in ALL wins, and an unknown code gets "+dial" names and
     * an empty iso.
     */
    fun byDial(dial: String): Country = ALL.firstOrNull { it.dial == dial }
        ?: Country("🏳️", "+$dial", "+$dial", dial, "")
}
