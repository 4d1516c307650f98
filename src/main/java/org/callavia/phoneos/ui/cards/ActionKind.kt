package org.callavia.phoneos.ui.cards

/** How an action button should be styled. */
enum class ActionKind { PRIMARY, SECONDARY, TEXT }
