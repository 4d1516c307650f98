package org.callavia.phoneos.exchange.model

/**
 * 品种类型（分类）
 */
data class SymbolType(
    val id: Int,
    val name: String,
    val symbols: List<SymbolConfig>? = null
)
