/*
 * Turns a JSON string into one of five AiCardEnvelope card kinds, picking the kind from the
 * subtype field. parse checks the type marker and hands the JSONObject to a per-subtype builder.
 * Each builder reads keys with the lenient opt getters, filling absent or blank text with fixed
 * fallback labels or with null. Shared list helpers convert nested arrays into fields, actions,
 * options, concepts and strings. The object keeps no state, so its calls depend on no order.
 */
package org.callavia.phoneos.proai.cards

import org.json.JSONArray
import org.json.JSONObject
import org.callavia.phoneos.ui.cards.ActionKind
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.AiCardStatus
import org.callavia.phoneos.ui.cards.CardAction
import org.callavia.phoneos.ui.cards.CardField
import org.callavia.phoneos.ui.cards.CardOption
import org.callavia.phoneos.ui.cards.ConceptItem

/**
 * Parses `ai_card` JSON envelopes, for example:
 *
 * ```
 * {
 *   "type": "ai_card",
 *   "subtype": "select_card",
 *   "cardId": "...",
 *   "title": "...",
 *   "options": [...],
 *   "cancelLabel": "..."
 * }
 * ```
 *
 * Returns null if the input is not a valid ai_card envelope. Never throws.
 */
object AiCardParser {

    fun parse(jsonData: String?): AiCardEnvelope? {
        if (jsonData.isNullOrBlank()) return null
        // Malformed JSON makes the JSONObject constructor throw, and runCatching turns that into
        // null instead of letting it escape.
        return runCatching {
            val obj = JSONObject(jsonData)
            // runCatching is inline, so this return leaves parse itself. A missing type key reads
            // as an empty string and fails the check.
            if (obj.optString("type") != "ai_card") return null
            val subtype = obj.optString("subtype")
            // A missing, empty or unknown subtype falls to the else branch and yields null, just
            // like a wrong type.
            when (subtype) {
                "select_card" -> parseSelect(obj)
                "risk_card" -> parseRisk(obj)
                "info_card" -> parseInfo(obj)
                "auth_card" -> parseAuth(obj)
                "edu_card" -> parseEdu(obj)
                else -> null
            }
        }.getOrNull()
    }

    private fun parseSelect(obj: JSONObject): AiCardEnvelope.SelectCard? {
        return AiCardEnvelope.SelectCard(
            cardId = obj.optString("cardId"),
            title = obj.optString("title"),
            options = parseOptions(obj.optJSONArray("options")),
            cancelLabel = obj.optString("cancelLabel").ifBlank { "取消" },
        )
    }

    private fun parseAuth(obj: JSONObject): AiCardEnvelope.AuthCard? {
        // An absent expiresAt becomes one minute after parse time: parsing at 1,000,000 ms gives
        // 1,060,000. The status falls back to PENDING, blank labels fall back to the defaults, and
        // a blank helper becomes null.
        return AiCardEnvelope.AuthCard(
            cardId = obj.optString("cardId"),
            title = obj.optString("title"),
            fields = parseFields(obj.optJSONArray("fields")),
            helper = obj.optString("helper").takeIf { it.isNotBlank() },
            expiresAtMs = obj.optLong("expiresAt", System.currentTimeMillis() + 60_000L),
            status = parseStatus(obj.optString("status")),
            icon = obj.optString("icon").ifBlank { "🔐" },
            confirmLabel = obj.optString("confirmLabel").ifBlank { "确认" },
            cancelLabel = obj.optString("cancelLabel").ifBlank { "取消" },
            voiceHint = obj.optString("voiceHint").ifBlank { "也可说\"确认\"或\"取消\"" },
        )
    }

    private fun parseEdu(obj: JSONObject): AiCardEnvelope.EduCard? {
        // A blank warning or videoUrl becomes null rather than an empty string, so a caller can
        // test for presence. keyConcepts may come back as an empty list.
        return AiCardEnvelope.EduCard(
            cardId = obj.optString("cardId"),
            title = obj.optString("title"),
            body = obj.optString("body"),
            keyConcepts = parseConcepts(obj.optJSONArray("keyConcepts")),
            warning = obj.optString("warning").takeIf { it.isNotBlank() },
            ackLabel = obj.optString("ackLabel").ifBlank { "我已了解, 继续" },
            videoUrl = obj.optString("videoUrl").takeIf { it.isNotBlank() },
            icon = obj.optString("icon").ifBlank { "📚" },
        )
    }

    private fun parseRisk(obj: JSONObject): AiCardEnvelope.RiskCard? {
        // Expiry and status defaults match the auth card. Blank entries in riskReasons and
        // suggestions are dropped by parseStringList.
        return AiCardEnvelope.RiskCard(
            cardId = obj.optString("cardId"),
            title = obj.optString("title"),
            fields = parseFields(obj.optJSONArray("fields")),
            riskReasons = parseStringList(obj.optJSONArray("riskReasons")),
            suggestions = parseStringList(obj.optJSONArray("suggestions")),
            expiresAtMs = obj.optLong("expiresAt", System.currentTimeMillis() + 60_000L),
            status = parseStatus(obj.optString("status")),
            icon = obj.optString("icon").ifBlank { "⚠" },
            confirmLabel = obj.optString("confirmLabel").ifBlank { "我已确认, 继续" },
            cancelLabel = obj.optString("cancelLabel").ifBlank { "取消" },
            voiceHint = obj.optString("voiceHint").ifBlank { "也可说\"我已确认\"或\"取消\"" },
        )
    }

    private fun parseInfo(obj: JSONObject): AiCardEnvelope.InfoCard? {
        // Unlike the other cards, a blank icon has no fallback and becomes null. This card reads
        // no expiry or status.
        return AiCardEnvelope.InfoCard(
            cardId = obj.optString("cardId"),
            title = obj.optString("title"),
            fields = parseFields(obj.optJSONArray("fields")),
            summary = obj.optString("summary").takeIf { it.isNotBlank() },
            summarySubValue = obj.optString("summarySubValue").takeIf { it.isNotBlank() },
            actions = parseActions(obj.optJSONArray("actions")),
            icon = obj.optString("icon").takeIf { it.isNotBlank() },
        )
    }

    private fun parseFields(arr: JSONArray?): List<CardField> {
        // The shared guard in these helpers: an absent or empty array returns an empty list, so
        // callers never get null.
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<CardField>()
        for (i in 0 until arr.length()) {
            // optJSONObject gives null for entries that are not objects, such as strings, numbers
            // or JSON null. Those entries are skipped, so ["x", {...}] yields one field.
            val f = arr.optJSONObject(i) ?: continue
            out.add(
                CardField(
                    label = f.optString("label"),
                    value = f.optString("value"),
                    emphasis = f.optBoolean("emphasis", false),
                    subValue = f.optString("subValue").takeIf { it.isNotBlank() },
                )
            )
        }
        return out
    }

    private fun parseActions(arr: JSONArray?): List<CardAction> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<CardAction>()
        for (i in 0 until arr.length()) {
            val a = arr.optJSONObject(i) ?: continue
            val kindStr = a.optString("kind")
            // Matching is exact and case-sensitive. Any other value, e.g. "danger", "Primary" or a
            // missing kind, becomes SECONDARY.
            val kind = when (kindStr) {
                "primary" -> ActionKind.PRIMARY
                "text" -> ActionKind.TEXT
                else -> ActionKind.SECONDARY
            }
            out.add(
                CardAction(
                    id = a.optString("id"),
                    label = a.optString("label"),
                    kind = kind,
                )
            )
        }
        return out
    }

    private fun parseOptions(arr: JSONArray?): List<CardOption> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<CardOption>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped as in parseFields, and a missing recommended flag
            // counts as false.
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                CardOption(
                    id = o.optString("id"),
                    label = o.optString("label"),
                    helper = o.optString("helper").takeIf { it.isNotBlank() },
                    recommended = o.optBoolean("recommended", false),
                    icon = o.optString("icon").takeIf { it.isNotBlank() },
                )
            )
        }
        return out
    }

    private fun parseConcepts(arr: JSONArray?): List<ConceptItem> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<ConceptItem>()
        for (i in 0 until arr.length()) {
            val c = arr.optJSONObject(i) ?: continue
            out.add(ConceptItem(term = c.optString("term"), definition = c.optString("definition")))
        }
        return out
    }

    private fun parseStringList(arr: JSONArray?): List<String> {
        if (arr == null || arr.length() == 0) return emptyList()
        // Blank strings are dropped after conversion, so ["a", "", " "] becomes ["a"], while a
        // number entry such as 3 is kept as "3".
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * Only the three exact lowercase strings are recognised. Null, empty, or differently cased
     * values such as "Confirmed" all map to PENDING.
     */
    private fun parseStatus(s: String?): AiCardStatus = when (s) {
        "confirmed" -> AiCardStatus.CONFIRMED
        "cancelled" -> AiCardStatus.CANCELLED
        "expired" -> AiCardStatus.EXPIRED
        else -> AiCardStatus.PENDING
    }
}
