package org.callavia.phoneos.ui.cards

/**
 * 可见屏幕的统一信封
 *
 * 5 种 Card 类型:
 *   - InfoCard   信息展示 + 可选行动按钮
 *   - RiskCard   风险警告 + 二次确认
 *   - AuthCard   授权操作
 *   - EduCard    教育信息卡
 *   - SelectCard 多选一
 *
 * 设计原则:
 *   - 所有子类都是 data class, 支持 equals/copy
 *   - status 字段表示 Card 的状态, 默认 PENDING
 *   - expiresAtMs 表示 Card 的过期时刻
 */
sealed class AiCardEnvelope {
    /** 卡片 ID */
    abstract val cardId: String
    /**
     * Title is non-null and, with cardId, is the only field every card type shares, so code
     * holding a plain AiCardEnvelope can read just these two without a cast. Only RiskCard and
     * AuthCard carry expiresAtMs and status. InfoCard, EduCard and SelectCard have neither, so
     * status and expiry must be read after narrowing to those two types. Because the class is
     * sealed, a when over the five subclasses needs no else branch, and adding a subclass makes
     * such a when fail to compile until the new type is handled.
     */
    abstract val title: String

    // ─────────────────────────────────────────────────────────────────
    // InfoCard — 信息展示
    // ─────────────────────────────────────────────────────────────────
    /**
     * @param fields key-value 列表
     * @param actions 行动按钮 (默认空)
     * @param summary 总结 (可空)
     * @param icon 图标 (可空)
     */
    data class InfoCard(
        override val cardId: String,
        override val title: String,
        val fields: List<CardField>,
        val summary: String? = null,
        val summarySubValue: String? = null,
        val actions: List<CardAction> = emptyList(),
        val icon: String? = null,
    ) : AiCardEnvelope()

    // ─────────────────────────────────────────────────────────────────
    // RiskCard — 风险确认
    // ─────────────────────────────────────────────────────────────────
    /**
     * @param riskReasons 风险要点列表
     * @param suggestions 替代方案建议
     * @param expiresAtMs 过期时刻 (毫秒)
     * @param confirmLabel "我已确认, 继续" 默认值
     * @param cancelLabel "取消" 默认值
     */
    data class RiskCard(
        override val cardId: String,
        override val title: String,
        val fields: List<CardField>,
        val riskReasons: List<String>,
        val suggestions: List<String> = emptyList(),
        val expiresAtMs: Long,
        val status: AiCardStatus = AiCardStatus.PENDING,
        val icon: String? = "⚠",
        val confirmLabel: String = "我已确认, 继续",
        val cancelLabel: String = "取消",
        val voiceHint: String = "也可说\"我已确认\"或\"取消\""
    ) : AiCardEnvelope()

    // ─────────────────────────────────────────────────────────────────
    // AuthCard — 授权操作
    // ─────────────────────────────────────────────────────────────────
    data class AuthCard(
        override val cardId: String,
        override val title: String,
        val fields: List<CardField>,
        val helper: String? = null,
        val expiresAtMs: Long,
        val status: AiCardStatus = AiCardStatus.PENDING,
        val icon: String? = "🔐",
        val confirmLabel: String = "确认",
        val cancelLabel: String = "取消",
        val voiceHint: String = "也可说\"确认\"或\"取消\""
    ) : AiCardEnvelope()

    // ─────────────────────────────────────────────────────────────────
    // EduCard — 攻防教育信息卡
    // ─────────────────────────────────────────────────────────────────
    /**
     * 显示攻防知识教育卡片.
     *
     * 字段:
     *   - keyConcepts 概念条目列表
     *   - warning 可选警告
     *   - ackLabel 默认 "我已了解, 继续"
     *   - videoUrl 可选视频地址
     */
    data class EduCard(
        override val cardId: String,
        override val title: String,
        val body: String,
        val keyConcepts: List<ConceptItem> = emptyList(),
        val warning: String? = null,
        val ackLabel: String = "我已了解, 继续",
        val videoUrl: String? = null,
        val icon: String? = "📚"
    ) : AiCardEnvelope()

    // ─────────────────────────────────────────────────────────────────
    // SelectCard — 多选一
    // ─────────────────────────────────────────────────────────────────
    data class SelectCard(
        override val cardId: String,
        override val title: String,
        val options: List<CardOption>,
        val cancelLabel: String = "取消",
    ) : AiCardEnvelope()
}
