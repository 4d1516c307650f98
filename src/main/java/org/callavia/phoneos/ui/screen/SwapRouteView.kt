package org.callavia.phoneos.ui.screen

/** 兑换路由展示 */
data class SwapRouteView(
    val hops: List<RouteHop>,
    val aggregationBadge: String,
    val expectedReceive: String,
    val isBest: Boolean = false
)
