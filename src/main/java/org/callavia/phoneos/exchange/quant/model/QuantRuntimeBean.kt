/*
 * Models the strategy runtime-status response for Gson: the outer bean holds a nullable list of
 * per-strategy Item entries, and each Item may nest a Grid with grid-specific figures. Strings are
 * nullable, and numeric fields carry zero defaults instead. Every class implements Serializable,
 * so a parsed result can be passed on whole through Java serialization.
 */
package org.callavia.phoneos.exchange.quant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 策略实时状态(runtime)。
 *
 * JSON 形状:
 * {
 *   "strategies": [
 *     {
 *       "strategy_id": "...",
 *       "symbol": "...",
 *       "strategy_type": "...",
 *       "status": "...",
 *       "investment": ...,
 *       "cum_pnl": ...,
 *       "day_order_count": ...,
 *       "last_tick_at": "...",
 *       "open_orders_count": ...,
 *       "recent_filled_count": ...,
 *       "current_price": ...,
 *       "kind": "grid" | ...,
 *       "grid": { "price_min":..., "price_max":..., "active_grids":..., "grid_triggers":..., "next_grid_target":... }
 *     }
 *   ]
 * }
 */
data class QuantRuntimeBean(
    @SerializedName("strategies")
    val strategies: List<Item>? = null
) : Serializable {

    /**
     * One strategy's live figures. Because isGrid() also returns true when only kind equals
     * "grid", an entry with kind "GRID" and no grid object still counts as grid, so callers must
     * null-check grid even after isGrid() returns true.
     */
    data class Item(
        @SerializedName("strategy_id")
        val strategyId: String? = null,

        @SerializedName("symbol")
        val symbol: String? = null,

        @SerializedName("strategy_type")
        val strategyType: String? = null,

        @SerializedName("status")
        val status: String? = null,

        @SerializedName("investment")
        val investment: Double = 0.0,

        @SerializedName("cum_pnl")
        val cumPnl: Double = 0.0,

        @SerializedName("day_order_count")
        val dayOrderCount: Int = 0,

        @SerializedName("last_tick_at")
        val lastTickAt: String? = null,

        @SerializedName("open_orders_count")
        val openOrdersCount: Int = 0,

        @SerializedName("recent_filled_count")
        val recentFilledCount: Int = 0,

        @SerializedName("current_price")
        val currentPrice: Double = 0.0,

        @SerializedName("kind")
        val kind: String? = null,

        @SerializedName("grid")
        val grid: Grid? = null
    ) : Serializable {

        /** 是否为网格策略:有 grid 对象 或 kind 为 "grid"(忽略大小写) */
        fun isGrid(): Boolean = grid != null || "grid".equals(kind, ignoreCase = true)
    }

    /**
     * Grid bounds and counters all default to zero, so a grid object lacking price_min and
     * price_max yields a 0.0 to 0.0 range that cannot be told apart from real zero values.
     */
    data class Grid(
        @SerializedName("price_min")
        val priceMin: Double = 0.0,

        @SerializedName("price_max")
        val priceMax: Double = 0.0,

        @SerializedName("active_grids")
        val activeGrids: Int = 0,

        @SerializedName("grid_triggers")
        val gridTriggers: Int = 0,

        @SerializedName("next_grid_target")
        val nextGridTarget: Double = 0.0
    ) : Serializable
}
