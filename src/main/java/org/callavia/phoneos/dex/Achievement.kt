package org.callavia.phoneos.dex

import org.callavia.phoneos.exchange.proai.AgentInfo

/**
 * 一项成就: 图标、标题、说明、达成门槛, 以及从 [AgentInfo] 取当前进度的函数.
 */
internal data class Achievement(
    val emoji: String,
    val title: String,
    val desc: String,
    val threshold: Long,
    val current: (AgentInfo?) -> Long,
)
