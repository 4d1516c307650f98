package org.callavia.phoneos.dex

/**
 * A watch condition on one symbol. Triggered is tracked separately from active.
 */
data class WatchAlert(
    val id: String,
    val sym: String,      // 标的符号
    val cond: String,     // 条件描述
    val humanId: String,  // 关联的数字人
    val active: Boolean,  // 是否启用
    val triggered: Boolean
)
