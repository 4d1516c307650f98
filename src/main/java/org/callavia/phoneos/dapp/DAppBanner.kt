/*
 * Immutable banner content with a call-to-action; colorHex has a fixed default.
 */
package org.callavia.phoneos.dapp

data class DAppBanner(
    val title: String,
    val subtitle: String,
    val ctaLabel: String,
    val ctaUrl: String,
    val colorHex: String = "#F69155",
)
