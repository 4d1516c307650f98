/*
 * Reply to a card status update; absent JSON fields leave success false and message null.
 */
package org.callavia.phoneos.exchange.proai

data class UpdateCardStatusResp(
    val success: Boolean = false,
    val message: String? = null,
)
