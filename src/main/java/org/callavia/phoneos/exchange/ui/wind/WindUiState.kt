/*
 * Holds one immutable snapshot of the screen's product lists, earnings, loading and withdraw
 * flags, messages and purchase choices; the defaults describe an empty, idle screen.
 */
package org.callavia.phoneos.exchange.ui.wind

import org.callavia.phoneos.exchange.model.WindEarnings
import org.callavia.phoneos.exchange.model.WindProduct

/**
 * As a data class, it compares equal field by field, and copy makes changed states; payCoin stays
 * null and payRate and payBalance stay 0.0 until set.
 */
data class WindUiState(
    val products: List<WindProduct> = emptyList(),
    val activeOrders: List<WindProduct> = emptyList(),
    val earnings: WindEarnings? = null,
    val loadedAtMs: Long = 0,
    val loading: Boolean = false,
    val isWithdrawing: Boolean = false,
    val error: String? = null,
    val toast: String? = null,
    val selected: WindProduct? = null,
    val showPurchaseSheet: Boolean = false,
    val showOrdersSheet: Boolean = false,
    val payCoin: String? = null,
    val payRate: Double = 0.0,
    val payBalance: Double = 0.0
)
