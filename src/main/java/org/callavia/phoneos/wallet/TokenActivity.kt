package org.callavia.phoneos.wallet

import org.callavia.phoneos.ui.screen.ActivityType

/**
 * One row of token activity, with its title, counterparty, chain, time label and amount label.
 */
data class TokenActivity(
    val id: String,
    val type: ActivityType,
    val title: String,
    val counterparty: String,
    val chainSlug: String,
    val chainSymbol: String,
    val whenLabel: String,
    val amountLabel: String,
    val positive: Boolean,
)
