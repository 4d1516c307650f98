/*
 * Runs a step-by-step onboarding guide. The activity sets the screen as its content and hands it a
 * done callback that finishes the activity. The screen shows each entry of the fixed step list as
 * a numbered card with a description and a button. A step with a target class starts that activity
 * with the step's string extras. The step with no target calls the done callback, which closes the
 * guide.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.dex.data.ProbeDexMockData
import org.callavia.phoneos.dex.theme.ProbeDexTokens

/**
 * 上手向导：跟着它一步步点。
 * 每步给出：做什么 + 去哪儿点。
 */
class OnboardGuideActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // finish() is the single done callback, so both DexPage's use of onDone and the last
            // step's button end this activity.
            OnboardGuideScreen { finish() }
        }
    }
}

/**
 * List order sets the card numbers. Only the last entry has a null target, so it is the only step
 * that ends the guide instead of opening another screen. Only the second step carries extras, a
 * human id and a symbol for the trading room.
 */
private val ONBOARD_STEPS = listOf(
    OnboardStep("🤖", "召唤你的数字交易员", "选一位数字人, TA 24/7 陪你看盘、讲盘", "去召唤", SummonPickerActivity::class.java),
    OnboardStep("📈", "问 TA 一个币", "在交易室里问: BTC 现在能不能买", "进交易室", TradingRoomActivity::class.java,
        mapOf("human_id" to "xiaocheng", "symbol" to "BTC-PERP")),
    OnboardStep("📅", "每日签到", "连签领积分, 断签清零", "去签到", DailyCheckinActivity::class.java),
    OnboardStep("✅", "准备好了", "工具箱里还有更多数字人工具", "开始使用", null),
)

/** The onboarding steps; each CTA opens its target with its extras, and the step without a target ends the guide. */
@Composable
fun OnboardGuideScreen(onDone: () -> Unit) {
    // The context is read here during composition because the click lambda below runs outside
    // composition and cannot read a CompositionLocal.
    val context = LocalContext.current
    // The count comes from the list, so with four steps the subtitle reads "跟着点 4 步" and stays
    // correct when steps are added or removed.
    DexPage("上手向导", "跟着点 ${ONBOARD_STEPS.size} 步", onDone) {
        ONBOARD_STEPS.forEachIndexed { i, step ->
            Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp)).background(ProbeDexTokens.bgDarkElevated).padding(14.dp)) {
                // The index is zero-based and shifted by one for display, so index 3 shows "4. ✅
                // 准备好了".
                Text("${i + 1}. ${step.emoji} ${step.title}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(step.desc, color = ProbeDexTokens.hintColor, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
                DexButton(step.cta) {
                    // Copying target into a local gives a value that smart-casts to a non-null
                    // Class in the else branch.
                    val target = step.target
                    // Each extras pair is added as a String extra, and steps with the default
                    // empty map launch with none. The guide is not finished when another activity
                    // is started, so going back returns to it.
                    if (target == null) onDone()
                    else context.startActivity(Intent(context, target).apply { step.extras.forEach { (k, v) -> putExtra(k, v) } })
                }
            }
        }
    }
}
