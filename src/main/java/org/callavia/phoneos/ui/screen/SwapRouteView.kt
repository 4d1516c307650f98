package org.callavia.phoneos.ui.screen

/** 兑换路由展示 */
data class SwapRouteView(
    val protocols: List<RouteHop>,
    val protocolBadge: String,
    val outAmountDisplay: String,
    val isBest: Boolean = false
)
