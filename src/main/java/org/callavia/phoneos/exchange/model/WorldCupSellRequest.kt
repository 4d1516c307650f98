/*
 * Carries only the id of the position a sell request targets.
 */
package org.callavia.phoneos.exchange.model

data class WorldCupSellRequest(val positionId: Long)
