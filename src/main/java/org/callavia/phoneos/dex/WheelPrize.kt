package org.callavia.phoneos.dex

/** A roulette slice: its label, emoji and weight. */
data class WheelPrize(val label: String, val emoji: String, val weight: Int)
