package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * 幸运转盘页。
 * 「聊一聊」→ 跳交易室带上下文问 AI。
 */
class LuckyWheelActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 取时钟纳秒尾数作转角比例 seed，在 setContent 外只取一次。
        val seedFraction = (System.nanoTime() % 100_000L) / 100_000.0
        // A nanoTime remainder of 12,345 gives 0.12345. The range is (-1, 1). Recreating the
        // activity draws a new seed.
        setContent {
            // Trading room opens above this page, so returning shows the wheel again.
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
