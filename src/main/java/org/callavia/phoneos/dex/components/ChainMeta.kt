/*
 * Pairs a chain's display label with the colour used to tint it.
 */
package org.callavia.phoneos.dex.components

import androidx.compose.ui.graphics.Color

data class ChainMeta(val name: String, val color: Color)
