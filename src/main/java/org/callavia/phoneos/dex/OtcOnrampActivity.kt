/*
 * Lists OTC merchants selling USDT for yuan and turns a tap on one into a question in the trading
 * room. The screen sorts the fixed merchant list by price and shows each merchant as a row with
 * its limits, order count, completion rate and payment methods. Each row's tap builds a
 * one-sentence brief. The activity's callback starts the trading room with a fixed human_id and
 * that brief as extras, and back finishes the activity.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/** OTC 法币通道；咨询时带上简报进入交易室。 */
class OtcOnrampActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The trading room is started on top without finishing this activity, so leaving the
            // room returns to the merchant list.
            OtcOnrampScreen(
                onBack = { finish() },
                onAsk = { brief ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", "xiaoxia").putExtra("brief", brief))
                },
            )
        }
    }
}

/**
 * Prices are shown with a ¥ sign and two decimals. The range fields become the "限额" limits. An
 * online value of false only appends an offline tag and neither hides nor reorders the merchant.
 */
private val OTC_MERCHANTS = listOf(
    OtcMerchant("诚信币商", 7.23, 100, 50_000, 2841, 99, "银行卡 · 支付宝", true),
    OtcMerchant("闪电兑", 7.21, 500, 20_000, 1203, 98, "支付宝 · 微信", true),
    OtcMerchant("老王 OTC", 7.26, 100, 10_000, 388, 95, "银行卡", false),
)

/** OTC merchants selling USDT for CNY, best price first; asking opens the room with the chosen merchant. */
@Composable
fun OtcOnrampScreen(onBack: () -> Unit, onAsk: (brief: String) -> Unit) {
    DexPage("法币买币", "数字人担保撮合", onBack) {
        // The sort is by ascending price, so the rows come out 闪电兑 7.21, 诚信币商 7.23, 老王 OTC 7.26.
        // Tapping 闪电兑 sends the brief "闪电兑 ¥7.21 买 USDT 靠谱吗 (完成率 98%)".
        OTC_MERCHANTS.sortedBy { it.price }.forEach { m ->
            DexRow(
                "${m.name}${if (m.online) "" else " · 离线"}",
                "限额 ¥${m.rangeMin}-${m.rangeMax} · ${m.orders} 单 · 完成率 ${m.completion}% · ${m.pays}",
                "¥${"%.2f".format(m.price)}", ProbeDexTokens.profit,
            ) { onAsk("${m.name} ¥${"%.2f".format(m.price)} 买 USDT 靠谱吗 (完成率 ${m.completion}%)") }
        }
    }
}
