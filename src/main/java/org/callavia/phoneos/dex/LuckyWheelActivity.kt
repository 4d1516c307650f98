/*
 * Shows a daily lucky wheel: the prize list and weights are fixed here, and the draw is decided by
 * DexLogic.wheelPrizeIndex from a seed the activity takes from the clock. The screen holds the won
 * prize in remembered state. Before a draw it shows the spin button, and after one it shows the
 * result. A second button opens TradingRoomActivity with the 小影 digital human and a prefilled
 * question.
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

/**
 * 幸运转盘页。
 * 「聊一聊」→ 跳交易室带上下文问 AI。
 */
class LuckyWheelActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 取时钟纳秒尾数作转角比例 seed，在 setContent 外只取一次。
        val seedFraction = (System.nanoTime() % 100_000L) / 100_000.0
        setContent {
            LuckyWheelScreen(
                seedFraction = seedFraction,
                onBack = { finish() },
                onTalk = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoying")
                            .putExtra("brief", "我今天手气怎么样 抽到啥了")
                    )
                },
            )
        }
    }
}

/**
 * The weights add up to 40 + 25 + 20 + 10 + 5 = 100, which is why the rows can show each weight as
 * a percentage.
 */
private val WHEEL_PRIZES = listOf(
    WheelPrize("10 积分", "🪙", 40),
    WheelPrize("50 积分", "💰", 25),
    WheelPrize("手续费券", "🎟", 20),
    WheelPrize("0.5 USDT", "💵", 10),
    WheelPrize("数字人皮肤", "🎁", 5),
)

/** One free spin a day: the prize comes from the weights and the seed the activity drew. */
@Composable
fun LuckyWheelScreen(seedFraction: Double, onBack: () -> Unit, onTalk: () -> Unit) {
    // Null until the button is pressed. It lives only in remember, so it resets whenever the
    // activity is recreated.
    var won by remember { mutableStateOf<WheelPrize?>(null) }
    DexPage("幸运转盘", "每天免费抽一次", onBack) {
        WHEEL_PRIZES.forEach { p -> DexRow("${p.emoji} ${p.label}", "", "${p.weight}%", ProbeDexTokens.hintColor) }
        Spacer(Modifier.height(12.dp))
        val prize = won
        if (prize == null) {
            // The weights are passed in list order, so the returned index selects the prize in
            // this same list.
            DexButton("免费抽一次", Modifier.fillMaxWidth()) { won = WHEEL_PRIZES[DexLogic.wheelPrizeIndex(seedFraction, WHEEL_PRIZES.map { it.weight })] }
        } else {
            Text("抽中 ${prize.emoji} ${prize.label}! 明天再来", color = ProbeDexTokens.orange, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        // Offered whether or not a prize has been drawn.
        DexButton("和小影聊一聊", Modifier.fillMaxWidth(), onTalk)
    }
}
