/*
 * Holds one card action: an id, a label, and a button style that defaults to SECONDARY.
 */
package org.callavia.phoneos.ui.cards

data class CardAction(
    val id: String,
    val label: String,
    val kind: ActionKind = ActionKind.SECONDARY,
)
