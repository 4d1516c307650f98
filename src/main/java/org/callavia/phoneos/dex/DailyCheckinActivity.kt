/*
 * Shows a daily check-in page. The activity loads the login streak once from the injected
 * repository into Compose state, and DailyCheckinScreen draws the streak, the current seven-day
 * reward block and a check-in button from it. The streak is null while loading and then becomes a
 * number; 0 covers both missing agent info and a failed call. Checking in only flips state local
 * to the screen, which adds one to the shown count. The chat button starts TradingRoomActivity
 * with a fixed brief.
 */
package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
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
import androidx.compose.runtime.LaunchedEffect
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
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens
import org.callavia.phoneos.exchange.proai.ProAIChatRepository

/**
 * Daily check-in screen.
 *
 * Shows the current login streak loaded through [ProAIChatRepository] and
 * opens the TradingRoomActivity conversation room with a fixed check-in brief.
 */
@AndroidEntryPoint
class DailyCheckinActivity : Hilt_DailyCheckinActivity() {

    /**
     * Hilt fills this during super.onCreate, so it must not be read before that call.
     */
    @Inject lateinit var proaiRepo: ProAIChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var streak by remember { mutableStateOf<Int?>(null) }
            // Keyed on Unit, so the fetch runs once when the content enters composition, not on
            // every recomposition.
            LaunchedEffect(Unit) {
                // Real streak from the live API; 0 if there is no agent info or the call fails.
                streak = runCatching { proaiRepo.getAgentInfo()?.loginStreak }.getOrNull() ?: 0
            }
            DailyCheckinScreen(
                streak = streak,
                onClose = { finish() },
                onOpenChat = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "xiaoxia")
                            .putExtra("brief", "\u6211\u7684\u8fde\u7b7e + \u4eca\u5929\u8be5\u7b7e\u5230\u4e86\u5417"),
                    )
                },
            )
        }
    }
}

/** The check-in week: streak (null while loading), each day's reward, today's check-in and the chat. */
@Composable
fun DailyCheckinScreen(streak: Int?, onClose: () -> Unit, onOpenChat: () -> Unit) {
    // Starts false each time the screen enters composition, and only the check-in button below
    // sets it.
    var checkedToday by remember { mutableStateOf(false) }
    DexPage("每日签到", "连签领分", onClose) {
        if (streak == null) {
            Text("读取连签中…", color = ProbeDexTokens.hintColor, fontSize = 13.sp)
        } else {
            // This is the count shown to the user, and it includes today once checked. A streak of
            // 9 shows 9, then 10 after the tap. The cumulative points also come from this count.
            val days = streak + if (checkedToday) 1 else 0
            Text("已连签 $days 天 · 累计 ${DexLogic.checkinCumulative(days)} 分", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            DexSection("本周")
            // The week start uses the count from before the check-in so the block does not jump. A
            // streak of 6 gives 6/7*7+1 = 1, so the rows are days 1-7. After checking in, days is
            // 7, but (7-1)/7*7+1 is still 1, so day 7 shows as signed instead of the page moving
            // to days 8-14.
            val weekStart = (days - (if (checkedToday) 1 else 0)) / 7 * 7 + 1
            (weekStart until weekStart + 7).forEach { d ->
                DexRow("第 $d 天", if (d <= days) "已签" else "", "+${DexLogic.checkinReward(d)} 分", if (d <= days) ProbeDexTokens.profit else ProbeDexTokens.orange)
            }
            Spacer(Modifier.height(12.dp))
            // The button's reward is for day streak+1, which is today's position. Tapping it
            // replaces the button with the confirmation text.
            if (checkedToday) Text("今日已签到", color = ProbeDexTokens.profit, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            else DexButton("签到 +${DexLogic.checkinReward(streak + 1)} 分", Modifier.fillMaxWidth()) { checkedToday = true }
        }
        Spacer(Modifier.height(12.dp))
        DexButton("问问小夏", Modifier.fillMaxWidth(), onOpenChat)
    }
}
