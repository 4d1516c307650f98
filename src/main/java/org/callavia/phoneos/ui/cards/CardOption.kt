package org.callavia.phoneos.ui.cards

// ----- Select -----

/** One selectable option. */
data class CardOption(
    val id: String,
    val label: String,
    val helper: String? = null,
    val recommended: Boolean = false,
    val icon: String? = null,
)
