/*
 * Reads an exchange token from the launching intent, checks it through the repository, and after
 * the user confirms asks the repository to credit the token's SHKD amount to the current user.
 * When the extra is missing the activity finishes at once. Otherwise it hosts one composable whose
 * remembered flags (loading, error, info, confirming, credited) choose which of four screens is
 * drawn. Verification runs in a LaunchedEffect as soon as the content is composed. The credit call
 * starts only from the confirm button, which is drawn only once verification has set info. The
 * close, done and cancel buttons all call onClose, which finishes the activity.
 */
package org.callavia.phoneos.exchange.ui

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Verifies an exchange token passed in the intent and, once the user confirms,
 * credits the SHKD amount it carries to the user's account.
 */
@AndroidEntryPoint
class ShkdImportConfirmActivity : Hilt_ShkdImportConfirmActivity() {

    /**
     * Hilt populates this as part of the generated base class's creation. It is read only from the
     * LaunchedEffect and the confirm click handler, which run after setContent.
     */
    @Inject lateinit var exchangeRepo: ExchangeRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate and setContent.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Only a missing extra is rejected here. An empty string passes through and is left to
        // verification.
        val token = intent.getStringExtra("exchange_token")
        // Returning right after finish() keeps setContent from running, so no screen is composed
        // for an absent token.
        if (token == null) {
            Toast.makeText(this, "二维码无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setContent {
            CallaViaTheme(false) {
                // Because edge-to-edge is enabled, safeDrawingPadding keeps the content clear of
                // the system bars and cutouts while the surface colour still fills the window.
                Surface(
                    modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                    color = CallaViaTheme.ex.card,
                ) {
                    // onClose is finish(), so every exit button ends the activity rather than
                    // returning to a previous screen inside it.
                    ShkdImportContent(token = token, onClose = { finish() })
                }
            }
        }
    }

    @Composable
    private fun ShkdImportContent(token: String, onClose: () -> Unit) {
        // This starts as true so the spinner shows on the first frame, before the verification
        // effect has produced a result.
        var loading by remember { mutableStateOf(true) }
        var error by remember { mutableStateOf<String?>(null) }
        var info by remember { mutableStateOf<org.callavia.phoneos.exchange.repository.ExchangeRepository.ExchangeTokenInfo?>(null) }
        // While this is true the confirm button is disabled and shows a small spinner instead of
        // its label.
        var confirming by remember { mutableStateOf(false) }
        // Once this becomes true the success screen replaces the confirm screen. Nothing in this
        // code resets it.
        var credited by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        // The effect is keyed on token, so it runs once for this composition and would restart
        // only if a different token were passed. loading is cleared first, then info or error is
        // set, so the next recomposition moves straight to the matching screen.
        LaunchedEffect(token) {
            val r = exchangeRepo.verifyExchangeToken(token)
            loading = false
            // A failure without an exception message falls back to a fixed text, so error is never
            // left null after a failed check.
            if (r.isSuccess) info = r.getOrNull()
            else error = r.exceptionOrNull()?.message ?: "校验失败"
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(ExchangeStyle.Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The branches are tested in order, so loading wins over everything, then error, then
            // credited. For example, a failed verification gives loading=false and error set,
            // which shows the error screen. A later successful credit gives error=null and
            // credited=true, which shows the success screen.
            when {
                loading -> {
                    CircularProgressIndicator(color = CallaViaTheme.ex.orange)
                    Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
                    Text("正在校验...", color = CallaViaTheme.ex.textSecondary)
                }
                error != null -> {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .background(CallaViaTheme.ex.redBg, RoundedCornerShape(36.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("⚠", fontSize = 32.sp)
                    }
                    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
                    // error is a delegated state property, so Kotlin cannot smart-cast it after
                    // the null check above. The elvis repeats the fallback to get a non-null
                    // String.
                    Text(error ?: "校验失败", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(28.dp))
                    Button(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
                    ) { Text("关闭", color = Color.White) }
                }
                credited -> {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .background(CallaViaTheme.ex.greenBg, RoundedCornerShape(36.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("🎉", fontSize = 32.sp)
                    }
                    Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
                    Text(
                        "已成功入账 ${info?.amount ?: 0} SHKD",
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(
                        "来自万物的礼物 · 链上确认 v3.4.2 同步",
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.caption,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(28.dp))
                    Button(
                        onClick = onClose,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
                    ) { Text("完成", color = Color.White) }
                }
                else -> {
                    // let binds the current info once as ex, so every amount shown on this screen
                    // comes from the same value. If verification succeeded with a null value, this
                    // block draws nothing.
                    info?.let { ex ->
                        Text("万物 ✦ 探针手机", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        Text("来自万物的礼物", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall)
                        Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(CallaViaTheme.ex.orangeBg, RoundedCornerShape(20.dp))
                                .padding(28.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "+ ${ex.amount} SHKD",
                                color = CallaViaTheme.ex.orange,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
                        Text(
                            "确认入账后, 您的探针钱包将记入 ${ex.amount} SHKD. 真链上入账由 ops 团队定时同步.",
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.caption,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(28.dp))
                        Button(
                            onClick = {
                                info?.let {
                                    // Setting confirming before launching disables the button on
                                    // the next recomposition. This blocks further taps while the
                                    // request is in flight.
                                    confirming = true
                                    // The scope comes from rememberCoroutineScope, so the request
                                    // is cancelled if this composable leaves the composition, for
                                    // example when the activity is destroyed.
                                    scope.launch {
                                        // The user id is fetched at confirm time and passed with
                                        // the exchangeId from the verified info. The credit is
                                        // tied to whichever user the repository reports at that
                                        // moment.
                                        val pid = exchangeRepo.getUserId()
                                        val r = exchangeRepo.confirmShkdCredit(
                                            it.exchangeId,
                                            pid,
                                        )
                                        // confirming is cleared before the result is checked.
                                        // After a failure the button becomes enabled again and the
                                        // user can retry from the same screen.
                                        confirming = false
                                        // Failure shows a long toast with the exception message or
                                        // a fallback, and it leaves credited false, so the confirm
                                        // screen stays up.
                                        if (r.isSuccess) credited = true
                                        else Toast.makeText(
                                            this@ShkdImportConfirmActivity,
                                            r.exceptionOrNull()?.message ?: "入账失败, 请稍后重试",
                                            Toast.LENGTH_LONG,
                                        ).show()
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            enabled = !confirming,
                            colors = ButtonDefaults.buttonColors(containerColor = CallaViaTheme.ex.orange),
                        ) {
                            // The button keeps its fixed height while the spinner replaces the
                            // label, so the layout does not jump during the request.
                            if (confirming) CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = Color.White,
                            ) else Text(
                                "我已知晓 · 确认入账",
                                color = Color.White,
                                fontSize = ExchangeStyle.Type.titleSmall,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                        // Cancel finishes the activity without calling the repository, so no
                        // credit is requested for the verified token.
                        OutlinedButton(
                            onClick = onClose,
                            modifier = Modifier.fillMaxWidth().height(44.dp),
                        ) { Text("取消", color = CallaViaTheme.ex.textSecondary) }
                    }
                }
            }
        }
    }
}
