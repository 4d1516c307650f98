/*
 * Pairs one chain with slow, normal and fast fee strings.
 */
package org.callavia.phoneos.explorer

data class GasFee(val chain: ChainType, val slow: String, val normal: String, val fast: String)
