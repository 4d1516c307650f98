/*
 * Supplies two assistant tools from one singleton: a fixed support-channel selection card with a
 * matching resolver from option id to target, and a concept lookup that turns a dictionary entry
 * into an educational card. The card's option ids and the resolver's when-branches must stay in
 * step, because the resolver returns null for any id it does not list. Concept lookup reads a JSON
 * raw resource once, on first use, through a lazy property. A failed load yields null, and every
 * later lookup then returns null with no retry.
 */
package org.callavia.phoneos.usecase

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.CardOption
import org.callavia.phoneos.ui.cards.ConceptItem

@Singleton
class SystemTools @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first lookups load the resource once;
     * the result, including null after a failure, is kept for the singleton's lifetime.
     */
    private val dictionary: ConceptDictionary?
        by lazy { loadDictionary() }

    // ── Customer Service ──

    /** Return a SelectCard with 3 support channel options. */
    fun getCustomerServiceEntries(): AiCardEnvelope.SelectCard {
        // A random UUID gives each card shown a distinct cardId.
        return AiCardEnvelope.SelectCard(
            cardId = "cs_" + java.util.UUID.randomUUID().toString(),
            title = "请选择联系方式",
            options = listOf(
                CardOption(
                    id = "probe_smile",
                    label = "Probe Smile Agent",
                    helper = "24h 在线 · 智能答复 · 推荐先用",
                    recommended = true,
                    icon = "\uD83E\uDD16",
                ),
                CardOption(
                    id = "cs_group",
                    label = "客服群",
                    helper = "人工坐席 · 工作时间响应",
                    icon = "\uD83D\uDC65",
                ),
                CardOption(
                    id = "work_order",
                    label = "工单系统",
                    helper = "复杂问题 · 7×24 跟踪",
                    icon = "\uD83D\uDCDD",
                ),
            ),
            cancelLabel = "取消",
        )
    }

    /** Resolve a CS option id to a deep-link target; null for an unknown id. */
    fun resolveCustomerServiceTarget(optionId: String): String? = when (optionId) {
        "probe_smile" -> "probephone://im/chat/pgold_proai_smile"
        "cs_group" -> "probephone://im/group/probephone_cs"
        "work_order" -> "https://support.example/support"
        else -> null
    }

    // ── Concept Lookup ──

    fun lookupConcept(term: String): AiCardEnvelope.EduCard? {
        // Blank input returns before the dictionary is read, so it never triggers the load.
        if (term.isBlank()) return null
        val dict = dictionary ?: return null
        // Only the query is trimmed, while both sides are lowercased; for example, "  Foo "
        // becomes "foo" and matches a term "FOO", but a stored term with its own surrounding
        // spaces would never match.
        val normalized = term.trim().lowercase()

        // find returns the first hit in file order, so when two entries share a term or alias, the
        // earlier entry wins.
        val match = dict.concepts.find { concept ->
            concept.term.lowercase() == normalized ||
                concept.aliases.any { it.lowercase() == normalized }
        } ?: return null

        // Related concepts share the first character with the matched term
        val related = dict.concepts
            .filter { it.term != match.term && (it.term.startsWith(match.term[0]) || match.term.startsWith(it.term[0])) }
            .take(3)
            .map { ConceptItem(it.term, it.definition.take(60) + if (it.definition.length > 60) "..." else "") }

        // The timestamp is in whole seconds, so two lookups of one term within the same second
        // produce the same cardId.
        return AiCardEnvelope.EduCard(
            cardId = "concept_" + match.term + "_" + (System.currentTimeMillis() / 1000),
            title = match.term,
            body = match.definition,
            keyConcepts = related,
            ackLabel = "我已了解",
            icon = "\uD83D\uDCDA",
        )
    }

    /**
     * A parsed entry; a missing term or definition becomes an empty string because the loader
     * reads them with optString.
     */
    private data class ConceptDef(
        val term: String,
        val aliases: List<String>,
        val definition: String,
    )

    private data class ConceptDictionary(
        val concepts: List<ConceptDef>,
    )

    private fun loadDictionary(): ConceptDictionary? {
        return try {
            // openRawResource throws when the resource is missing; the catch below turns that,
            // like any JSON parse error, into a null dictionary.
            val inputStream = context.resources.openRawResource(R.raw.concept_dictionary)
            val jsonStr = inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(jsonStr)
            // A root with no "concepts" array returns null without logging, unlike the failure
            // path in the catch.
            val array = root.optJSONArray("concepts") ?: return null

            val concepts = mutableListOf<ConceptDef>()
            for (i in 0 until array.length()) {
                // Elements that are not objects are skipped, so one bad entry does not fail the
                // whole load.
                val obj = array.optJSONObject(i) ?: continue
                val aliasesArr = obj.optJSONArray("aliases")
                val aliases = if (aliasesArr != null) {
                    (0 until aliasesArr.length()).map { aliasesArr.optString(it) }
                } else {
                    // An entry with no aliases array can still match by its term.
                    emptyList()
                }
                concepts.add(
                    ConceptDef(
                        term = obj.optString("term"),
                        aliases = aliases,
                        definition = obj.optString("definition"),
                    ),
                )
            }
            Log.d(TAG, "Loaded ${concepts.size} concepts from dictionary")
            ConceptDictionary(concepts)
        } catch (e: Exception) {
            // Catching Exception covers I/O and JSON errors alike; the caller sees only the null.
            Log.e(TAG, "Failed to load concept dictionary: ${e.message}", e)
            null
        }
    }

    companion object {
        private const val TAG = "SystemTools"
    }
}
