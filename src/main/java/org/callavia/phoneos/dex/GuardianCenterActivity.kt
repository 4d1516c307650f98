/*
 * Lists the wallet's guardians with their online status, and opens a guardian's room when one is
 * tapped. GuardianCenterActivity hosts GuardianCenterScreen and turns each onAsk(humanId, brief)
 * into a TradingRoomActivity start carrying those two extras. The screen reads the fixed GUARDIANS
 * list and lays it out with DexPage, DexSection and DexRow.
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
 * Passes the tapped guardian's id and brief straight through as the human_id and brief extras.
 */
class GuardianCenterActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GuardianCenterScreen(
                onBack = { finish() },
                onAsk = { humanId, brief ->
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", humanId)
                            .putExtra("brief", brief)
                    )
                }
            )
        }
    }
}

/**
 * Each id here becomes the human_id when its row is tapped. Two of the three entries are online.
 */
private val GUARDIANS = listOf(
    Guardian("xiaohua", "小华", "数字守护人", true, "🛡"),
    Guardian("xiaocheng", "小橙", "数字守护人", true, "🤖"),
    Guardian("lisi", "李四", "好友", false, "🧑"),
)

/** The wallet's guardians for social recovery; asking one opens their room. */
@Composable
fun GuardianCenterScreen(onBack: () -> Unit, onAsk: (humanId: String, brief: String) -> Unit) {
    DexPage("数字守护人", "丢手机也能恢复钱包", onBack) {
        // The online count is computed from the list: 2 of 3 gives "2/3". The two-approval rule in
        // the same text is fixed wording and does not come from the list.
        Text("${GUARDIANS.count { it.online }}/${GUARDIANS.size} 位守护人在线 · 2 位同意即可恢复", color = Color.White, fontSize = 13.sp)
        DexSection("我的守护人")
        // Each row passes the avatar with the name, the kind, an online or offline label, and the
        // profit color when online or hintColor when not. Its click calls onAsk with the
        // guardian's id and a brief naming them, whether or not they are online.
        GUARDIANS.forEach { g ->
            DexRow("${g.avatar} ${g.name}", g.kind, if (g.online) "在线" else "离线",
                if (g.online) ProbeDexTokens.profit else ProbeDexTokens.hintColor) { onAsk(g.id, "如果我丢了手机, ${g.name} 怎么帮我恢复钱包") }
        }
    }
}
