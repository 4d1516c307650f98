/*
 * Shows a fixed list of lessons and, when one is tapped, opens the trading room for that lesson's
 * teacher with a short lesson brief. The activity supplies two callbacks: one closes the page, the
 * other builds the launch intent. The composable only renders rows from the in-memory list and
 * reports which teacher id and title were chosen. No state is loaded or saved, so the header
 * totals come entirely from the hard-coded entries.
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
 * 数字学院页 —— 纯 Compose。选讲师即进 TradingRoom，附上课程 brief。
 */
class AcademyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `this` inside the callback is the activity, because the setContent content lambda has no
        // receiver.
        setContent {
            // The page is left open when a lesson is booked, so pressing back in the trading room
            // returns here. The room receives the teacher id under "human_id" and the lesson
            // title, with a prefix, under "brief".
            AcademyScreen(
                onBack = { finish() },
                onBook = { teacherId, title ->
                    startActivity(Intent(this, TradingRoomActivity::class.java)
                        .putExtra("human_id", teacherId)
                        .putExtra("brief", "讲一课: $title"))
                },
            )
        }
    }
}

/**
 * Hard-coded catalogue, also used for display order. Each entry carries the teacher id that
 * becomes the "human_id" extra, so a tap opens that teacher's room.
 */
private val LESSONS = listOf(
    Lesson("📘", "什么是永续合约", "小橙", "xiaocheng", 5, 20, true),
    Lesson("📗", "资金费率怎么看", "何聪", "hecong", 8, 30, false),
    Lesson("📙", "跨链桥的风险", "小美", "xiaomei", 6, 25, false),
    Lesson("📕", "定投为什么能穿越牛熊", "小华", "xiaohua", 7, 30, false),
    Lesson("📓", "预测市场怎么玩", "小影", "xiaoying", 5, 20, false),
)

/** Lessons taught by the digital humans; booking one opens its teacher's room. */
@Composable
fun AcademyScreen(onBack: () -> Unit, onBook: (teacherId: String, title: String) -> Unit) {
    // Computed again on every composition. That costs little because the list is small and never
    // changes.
    val done = LESSONS.filter { it.done }
    DexPage("数字人学院", "边学边赚", onBack) {
        // The points figure adds up rewards from finished lessons only. Unfinished lessons show
        // their reward as a "+N" label in their own row instead.
        Text("已学 ${done.size}/${LESSONS.size} 课 · 已赚 ${done.sumOf { it.reward }} 积分", color = Color.White, fontSize = 13.sp)
        DexSection("课程")
        // Every row can be tapped, including finished ones, so a completed lesson can still be
        // booked again.
        LESSONS.forEach { l ->
            DexRow("${l.emoji} ${l.title}", "${l.teacher} 讲 · ${l.mins} 分钟", if (l.done) "已学" else "+${l.reward} 分",
                if (l.done) ProbeDexTokens.hintColor else ProbeDexTokens.orange) { onBook(l.teacherId, l.title) }
        }
    }
}
