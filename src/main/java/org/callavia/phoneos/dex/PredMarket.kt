package org.callavia.phoneos.dex

/** 硅基预测：可投票的「是/否」市场。 */
data class PredMarket(
    val id: String,
    val title: String,        // "BTC 本小时收涨？" —— 可投票的是/否
    val window: String,       // "09:00–10:00 ET"
    val upPct: Int,           // 判「是」的百分比
    val humanId: String,      // 出市场的 AI
    val read: String,         // 它的判断理由
    val lean: String,         // 偏哪边
)
