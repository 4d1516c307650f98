/*
 * Covers the AI card layer. AiCardParser turns bridge JSON into AiCardEnvelope subtypes and fills
 * in defaults, and toAiCardEnvelope maps parsed chat replies to cards. AiCardStore keeps a card's
 * status in SharedPreferences and posts it to the update_status route served by ExchangeTestRig.
 */
package org.callavia.phoneos.proai

import android.content.Context
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.callavia.phoneos.exchange.ExchangeTestRig.Companion.ok
import org.callavia.phoneos.exchange.network.ExchangeNetworkModule
import org.callavia.phoneos.exchange.proai.MarketCardData
import org.callavia.phoneos.exchange.proai.ParsedAiResponse
import org.callavia.phoneos.exchange.proai.TradingIntent
import org.callavia.phoneos.proai.cards.AiCardParser
import org.callavia.phoneos.proai.cards.AiCardStore
import org.callavia.phoneos.proai.cards.toAiCardEnvelope
import org.callavia.phoneos.ui.cards.AiCardEnvelope
import org.callavia.phoneos.ui.cards.AiCardStatus
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProAICardsTest {

    private val rig = ExchangeTestRig()

    @After
    fun tearDown() = rig.shutdown()

    @Test
    fun parserReadsAiCardEnvelopesWithTheirDefaults() {
        // Taken before parsing so the default expiry can be bounded from both sides.
        val before = System.currentTimeMillis()
        val auth = AiCardParser.parse("""{"type":"ai_card","subtype":"auth_card","cardId":"c1","title":"Pay",
            "fields":[{"label":"Amount","value":"5","emphasis":true,"subValue":"USDT"}]}""") as AiCardEnvelope.AuthCard
        assertEquals("c1", auth.cardId)
        assertTrue(auth.fields.single().emphasis)
        assertEquals("USDT", auth.fields.single().subValue)
        assertEquals("确认", auth.confirmLabel)
        // With no expiresAt, the card expires 60 000 ms after parsing. The value therefore lies
        // between the two clock reads, each plus 60 s.
        assertTrue(auth.expiresAtMs in before + 60_000..System.currentTimeMillis() + 60_000)
        // An explicit expiresAt is kept as given: 123 stays 123.
        val risk = AiCardParser.parse("""{"type":"ai_card","subtype":"risk_card","cardId":"r","title":"t","expiresAt":123}""") as AiCardEnvelope.RiskCard
        assertEquals(123L, risk.expiresAtMs)
        // Anything not typed ai_card, and JSON that fails to parse, yields null instead of
        // throwing.
        assertNull(AiCardParser.parse("""{"type":"text","subtype":"info_card"}"""))
        assertNull(AiCardParser.parse("{broken"))
    }

    @Test
    fun parsedRepliesMapToAuthOrInfoCards() {
        // A market buy of 100.0 becomes an AuthCard keyed by the confirmation id. It shows the
        // amount emphasized in the quote currency of BTC/USDT.
        val buy = ParsedAiResponse.TradingConfirmation("conf-1", "ok?", 30,
            TradingIntent(action = "buy", symbol = "BTC/USDT", quantity = 100.0, priceType = "market")).toAiCardEnvelope() as AiCardEnvelope.AuthCard
        assertEquals("conf-1", buy.cardId)
        assertTrue(buy.helper!!.startsWith("市价单"))
        assertTrue(buy.fields.any { it.value == "100.0 USDT" && it.emphasis })
        val market = ParsedAiResponse.MarketCard(MarketCardData(symbol = "ETH", price = "3000", change24h = "+30", changePercent = "1%"), "up")
            .toAiCardEnvelope() as AiCardEnvelope.InfoCard
        // subValue joins change24h and changePercent as "+30 (1%)", and the reply's text becomes
        // the summary. Plain text maps to no card.
        assertEquals("+30 (1%)", market.fields.first().subValue)
        assertEquals("up", market.summary)
        assertNull(ParsedAiResponse.PlainText("hi").toAiCardEnvelope())
    }

    @Test
    fun cardStatusIsStoredOnceAndReportedToTheServer() {
        rig.on("POST", "/prozuul/aiChat/card/update_status", ok("{}"))
        val store = AiCardStore(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit))
        // The sequence is PENDING, an empty id that is ignored, CONFIRMED with confirmedAt 42,
        // then CANCELLED. CANCELLED does not replace CONFIRMED.
        store.updateStatus("card-1", AiCardStatus.PENDING)
        store.updateStatus("", AiCardStatus.CONFIRMED)
        store.updateStatus("card-1", AiCardStatus.CONFIRMED, confirmedAt = 42)
        store.updateStatus("card-1", AiCardStatus.CANCELLED)

        assertEquals(AiCardStatus.CONFIRMED, store.getStatus("card-1"))
        // The update_status body taken here carries the lower-case status, card_id, and
        // confirmed_at 42.
        val sent = JSONObject(rig.take("/prozuul/aiChat/card/update_status").body.readUtf8())
        assertEquals("confirmed", sent.getString("status"))
        assertEquals("card-1" to 42, sent.getString("card_id") to sent.getInt("confirmed_at"))
        // The status is stored under the card id as the enum name, so a second store on the same
        // context reads CONFIRMED back.
        assertEquals("CONFIRMED", rig.context.getSharedPreferences("ai_card_status", Context.MODE_PRIVATE).getString("card-1", null))
        assertEquals(AiCardStatus.CONFIRMED, AiCardStore(rig.context, ExchangeNetworkModule.provideProAIChatApi(rig.retrofit)).getStatus("card-1"))
    }
}
