/*
 * Identifies a chain; ChainProvider.get finds its config by this value.
 */
package org.callavia.phoneos.explorer

enum class ChainType {
    RYDBERG, MAINNET, ETHEREUM, BSC, POLYGON, BASE, ARBITRUM, OPTIMISM, BITCOIN, TON, SOLANA, TRON
}
