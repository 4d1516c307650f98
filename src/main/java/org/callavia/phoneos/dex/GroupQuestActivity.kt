package org.callavia.phoneos.dex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GroupQuestActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // onShare receives a Context from the screen, while onAsk starts the room from this
            // activity directly.
            GroupQuestScreen(
                onBack = { finish() },
                onAsk = {
                    startActivity(
                        Intent(this, TradingRoomActivity::class.java)
                            .putExtra("human_id", "lisi")
                            .putExtra("brief", "我的队伍还差多少冲榜 怎么喊队友")
                    )
                },
                onShare = { ctx ->
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // text/plain with EXTRA_TEXT offers the invite to any app that accepts
                        // shared plain text.
                        type = "text/plain"
                        // Two lines are joined with a newline. createChooser shows the picker on
                        // every share rather than reusing a default app.
                        putExtra(
                            Intent.EXTRA_TEXT,
                            "快来我的探针战队冲榜! 人越多奖励倍数越高(最高 3 倍), 一起分奖池 🏆\n" +
                                "邀请码 PROBE-TEAM · https://app.example/d"
                        )
                    }
                    ctx.startActivity(Intent.createChooser(share, "喊队友进队"))
                }
            )
        }
    }
}
