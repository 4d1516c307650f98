package org.callavia.phoneos.ui.cards

// ----- Info -----

data class CardField(
    val label: String,
    val value: String,
    val emphasis: Boolean = false,
    val subValue: String? = null,
)
