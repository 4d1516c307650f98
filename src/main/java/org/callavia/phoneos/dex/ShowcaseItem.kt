/*
 * Groups a numeric ct, an optional message payload and a label.
 */
package org.callavia.phoneos.dex

import org.callavia.phoneos.dex.msg_renderer.DexMessagePayload

internal data class ShowcaseItem(
    val ct: Int,
    val payload: DexMessagePayload?,
    val label: String,
)
