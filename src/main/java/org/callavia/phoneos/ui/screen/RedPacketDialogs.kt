/*
 * Shows two Compose dialogs for a group red packet, one to send and one to claim, each backed by a
 * suspend helper that posts JSON over OkHttp. The send dialog checks amount and count locally,
 * then runs sendRedPacket on its coroutine scope and hands the returned id and currency to onSent
 * before closing. The claim dialog runs claimRedPacket when the open button is tapped, then
 * replaces the button with the amount or an error. Both helpers read the user, token and ProGold
 * uid from the OpenIMManager, run on Dispatchers.IO and share one lazily built client held in
 * cachedRpHttpClient.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.callavia.phoneos.R
import org.callavia.phoneos.social.openIMManagerFromContext
import org.callavia.phoneos.ui.theme.ExchangeStyle
import java.util.concurrent.TimeUnit

/**
 * 发红包 dialog (发送方)
 *
 * POST /im/probe/redpacket/send:
 *   { sender_uid, group_id, total_amount, count, currency, message, source }
 *
 * 成功后把 redpacket_id 与 currency 交给 onSent.
 */
@Composable
fun RedPacketSendDialog(
    groupId: String,
    onDismiss: () -> Unit,
    onSent: (redpacketId: String, currency: String) -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps the same manager across recompositions, so the click handler and the helpers
    // see one instance.
    val openIM = remember { openIMManagerFromContext(ctx) }
    // The scope is tied to this dialog's composition, so a request still running when the dialog
    // leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()

    val currency = remember { mutableStateOf(DEFAULT_CURRENCY) }
    val totalAmount = remember { mutableStateOf("") }
    // Count starts at 5 packets; the user can overwrite it.
    val count = remember { mutableStateOf("5") }
    // 默认祝福语取自 string resource, 只作为初始值
    val defaultGreeting = stringResource(R.string.rp_default_greeting)
    // remember captures defaultGreeting only on first composition, so later recompositions never
    // reset text the user has edited.
    val msg = remember { mutableStateOf(defaultGreeting) }
    // While true the send button is disabled and shows a spinner instead of its label.
    val sending = remember { mutableStateOf(false) }
    // Null hides the error line; any non-null text is shown under the inputs.
    val error = remember { mutableStateOf<String?>(null) }

    // Turning off the platform width lets fillMaxWidth plus the 24dp side padding decide the
    // dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(RedLight),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(modifier = Modifier.padding(ExchangeStyle.Spacing.xl)) {
                Text(
                    text = stringResource(R.string.rp_send_dialog_title),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                Text(
                    text = stringResource(R.string.rp_send_dialog_subtitle),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = ExchangeStyle.Type.caption,
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

                // 币种选择 row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One equal-weight chip per supported currency; tapping sets currency, which
                    // also changes the amount label and button text on the next recomposition.
                    SUPPORTED_CURRENCIES.forEach { c ->
                        val sel = c == currency.value
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (sel) GoldLight else Color.White.copy(alpha = 0.18f))
                                .border(1.dp, if (sel) GoldDeep else Color.Transparent, RoundedCornerShape(14.dp))
                                .clickable { currency.value = c }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = c,
                                color = if (sel) RedDark else Color.White,
                                fontSize = ExchangeStyle.Type.bodySmall,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                OutlinedTextField(
                    value = totalAmount.value,
                    onValueChange = { v -> totalAmount.value = v.filter { it.isDigit() }.take(8) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.rp_total_format, currency.value), color = Color.White.copy(alpha = 0.85f)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = GoldLight,
                        focusedBorderColor = GoldLight,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                    ),
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                OutlinedTextField(
                    value = count.value,
                    onValueChange = { v -> count.value = v.filter { it.isDigit() }.take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.rp_count_label), color = Color.White.copy(alpha = 0.85f)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = GoldLight,
                        focusedBorderColor = GoldLight,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                    ),
                )
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                OutlinedTextField(
                    value = msg.value,
                    onValueChange = { v -> msg.value = v.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.rp_greeting_label), color = Color.White.copy(alpha = 0.85f)) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        cursorColor = GoldLight,
                        focusedBorderColor = GoldLight,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.5f),
                    ),
                )

                // Copied to a local so the null check smart-casts for Text.
                val err = error.value
                if (err != null) {
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(
                        text = err,
                        color = Color(0xFFFFCDD2),
                        fontSize = ExchangeStyle.Type.caption,
                    )
                }

                Spacer(Modifier.height(18.dp))

                // stringResource 只能在 @Composable 中调用, 故在 onClick 之外先取出.
                val errInvalidCount = stringResource(R.string.rp_err_invalid_count)
                val errTotalLtCount = stringResource(R.string.rp_err_total_lt_count)
                // Used only when the failure carries no message; helper failures built with
                // Exception(...) always carry one.
                val rpSendErrFmt = stringResource(R.string.rp_err_send_failed)
                Button(
                    onClick = {
                        val total = totalAmount.value.toIntOrNull() ?: 0
                        val cnt = count.value.toIntOrNull() ?: 0
                        if (total < 1 || cnt < 1) {
                            error.value = errInvalidCount
                            return@Button
                        }
                        if (total < cnt) {
                            error.value = errTotalLtCount
                            return@Button
                        }
                        sending.value = true
                        error.value = null
                        scope.launch {
                            // currency.value and msg.value are read when the coroutine runs this
                            // call, so the values at that moment are sent.
                            sendRedPacket(ctx, openIM, groupId, total, cnt, currency.value, msg.value).fold(
                                onSuccess = { (rpId, cur) ->
                                    sending.value = false
                                    onSent(rpId, cur)
                                    onDismiss()
                                },
                                onFailure = { e ->
                                    sending.value = false
                                    error.value = e.message ?: rpSendErrFmt
                                },
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !sending.value,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GoldLight,
                        contentColor = RedDark,
                        disabledContainerColor = GoldLight.copy(alpha = 0.5f),
                    ),
                ) {
                    if (sending.value) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = RedDark, strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.rp_button_format, currency.value), fontWeight = FontWeight.Bold, fontSize = ExchangeStyle.Type.body)
                    }
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rp_cancel), color = Color.White)
                }
            }
        }
    }
}

/**
 * Returns the new red packet id and currency, or a failure. Precondition and reply checks use
 * return@withContext to leave with an explicit failure, skipping runCatching; exceptions thrown by
 * the request or parsing are caught by runCatching and turned into failures.
 */
internal suspend fun sendRedPacket(
    ctx: android.content.Context,
    openIM: org.callavia.phoneos.social.OpenIMManager,
    groupId: String,
    totalAmount: Int,
    count: Int,
    currency: String,
    message: String,
): Result<Pair<String, String>> = withContext(Dispatchers.IO) {
    runCatching {
        // All three identity values must be present, checked in this order; the first missing one
        // ends the call before any request is built.
        val userUid = openIM.getCurrentUser() ?: return@withContext Result.failure(Exception("未登录"))
        val token = openIM.currentAccessToken ?: return@withContext Result.failure(Exception("ProGold token 未就绪"))
        val progoldUid = openIM.getCurrentProgoldUserId() ?: return@withContext Result.failure(Exception("ProGold UID 未就绪"))
        val json = JSONObject().apply {
            put("sender_uid", userUid)
            put("group_id", groupId)
            put("total_amount", totalAmount)
            put("count", count)
            put("currency", currency)
            put("message", message)
            // Source is always the fixed manual value for requests from this dialog.
            put("source", "manual_p2p")
        }
        val req = Request.Builder()
            .url(SEND_URL)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Progold-Uid", progoldUid)
            .post(json.toString().toRequestBody(jsonMt))
            .build()
        // Shares the cached client with claimRedPacket; the first call builds it.
        val client = getRpHttpClient(ctx)
        // execute blocks, which is why the whole helper runs on Dispatchers.IO; use closes the
        // response after the body is read.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // 响应不是合法 JSON 时返回失败
            val parsed = runCatching { org.json.JSONObject(body) }.getOrNull()
                ?: return@withContext Result.failure(Exception("响应非 JSON"))
            // The HTTP status is not inspected; success rests only on code being 0, and a missing
            // code reads as -1 and fails.
            val code = parsed.optInt("code", -1)
            // The server's message is passed through as the failure text when present, otherwise a
            // fixed fallback.
            if (code != 0) return@withContext Result.failure(Exception(parsed.optString("message", "发送失败")))
            val data = parsed.optJSONObject("data") ?: return@withContext Result.failure(Exception("data 缺失"))
            val rpId = data.optString("redpacket_id")
            // Falls back to the requested currency when the reply has none.
            val cur = data.optString("currency", currency)
            // optString yields an empty string for a missing key, so this catches an absent id as
            // well as an empty one.
            if (rpId.isEmpty()) return@withContext Result.failure(Exception("redpacket_id 缺失"))
            // The last expression becomes runCatching's success value, giving Result.success of
            // the pair.
            rpId to cur
        }
    }
}

/**
 * 抢红包 dialog
 *
 * 点击「开」调用 claim endpoint, 成功后显示领取金额.
 */
@Composable
fun RedPacketClaimDialog(
    redpacketId: String,
    senderName: String,
    greeting: String,
    currency: String,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val openIM = remember { openIMManagerFromContext(ctx) }
    val scope = rememberCoroutineScope()
    val claiming = remember { mutableStateOf(false) }
    // Stays null until a claim succeeds; a non-null value switches the body to the amount view.
    val claimedAmount = remember { mutableStateOf<Int?>(null) }
    // Set only by a failed claim; once set, the open button is replaced and cannot be tapped again
    // in this dialog.
    val error = remember { mutableStateOf<String?>(null) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(RedDark),
            contentAlignment = Alignment.TopStart,
        ) {
            // usePlatformDefaultWidth is off above, so width comes from the 32dp side padding
            // around this column.
            Column(modifier = Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.xxl), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(GoldLight),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = senderName.take(1).ifEmpty { "?" },
                        color = RedDark,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(stringResource(R.string.rp_claim_from_format, senderName), color = Color.White, fontSize = ExchangeStyle.Type.body)
                Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
                Text(greeting, color = Color.White.copy(alpha = 0.9f), fontSize = ExchangeStyle.Type.caption)
                Spacer(Modifier.height(ExchangeStyle.Spacing.xxl))

                // Amount wins over error, which wins over the open button, so at most one of the
                // three shows.
                if (claimedAmount.value != null) {
                    // 领取金额 + 到账提示
                    Text(stringResource(R.string.rp_claim_amount_format, claimedAmount.value ?: 0, currency), color = GoldLight, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.rp_claim_credited_format, currency), color = Color.White.copy(alpha = 0.85f), fontSize = ExchangeStyle.Type.captionSmall)
                } else if (error.value != null) {
                    // The !! relies on the null check in the branch condition just above.
                    Text(error.value!!, color = Color(0xFFFFCDD2), fontSize = ExchangeStyle.Type.body)
                } else {
                    // stringResource 只能在 @Composable 中调用, 故在 onClick 之外先取出.
                    val rpClaimErrFmt = stringResource(R.string.rp_err_claim_failed)
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .background(GoldLight)
                            .clickable(enabled = !claiming.value) {
                                claiming.value = true
                                scope.launch {
                                    claimRedPacket(ctx, openIM, redpacketId).fold(
                                        onSuccess = { (amt, _) ->
                                            claiming.value = false
                                            claimedAmount.value = amt
                                        },
                                        onFailure = { e ->
                                            claiming.value = false
                                            error.value = e.message ?: rpClaimErrFmt
                                        },
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (claiming.value) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = RedDark, strokeWidth = 3.dp)
                        } else {
                            // 「开」主按钮
                            Text(stringResource(R.string.rp_claim_open), color = RedDark, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.rp_close), color = Color.White)
                }
            }
        }
    }
}

/**
 * Same flow as sendRedPacket, with the same precondition order, headers, client and reply checks,
 * but the body carries only the user and the red packet id, and it returns the claimed amount with
 * a currency.
 */
internal suspend fun claimRedPacket(
    ctx: android.content.Context,
    openIM: org.callavia.phoneos.social.OpenIMManager,
    redpacketId: String,
): Result<Pair<Int, String>> = withContext(Dispatchers.IO) {
    runCatching {
        val userUid = openIM.getCurrentUser() ?: return@withContext Result.failure(Exception("未登录"))
        val token = openIM.currentAccessToken ?: return@withContext Result.failure(Exception("ProGold token 未就绪"))
        val progoldUid = openIM.getCurrentProgoldUserId() ?: return@withContext Result.failure(Exception("ProGold UID 未就绪"))
        val json = JSONObject().apply {
            put("user_uid", userUid)
            put("redpacket_id", redpacketId)
        }
        val req = Request.Builder()
            .url(CLAIM_URL)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Progold-Uid", progoldUid)
            .post(json.toString().toRequestBody(jsonMt))
            .build()
        val client = getRpHttpClient(ctx)
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // 响应不是合法 JSON 时返回失败
            val parsed = runCatching { org.json.JSONObject(body) }.getOrNull()
                ?: return@withContext Result.failure(Exception("响应非 JSON"))
            val code = parsed.optInt("code", -1)
            if (code != 0) return@withContext Result.failure(Exception(parsed.optString("message", "领取失败")))
            val data = parsed.optJSONObject("data") ?: return@withContext Result.failure(Exception("data 缺失"))
            // A reply with code 0 but no amount counts as success with 0, and the dialog then
            // shows 0.
            val amount = data.optInt("amount", 0)
            // Falls back to the default currency code when the reply omits it.
            val cur = data.optString("currency", "TCO")
            amount to cur
        }
    }
}

fun _ctxRefRP(ctx: android.content.Context) {
}

/**
 * Appends the id unencoded, so the id must already be safe in a URL path; "abc" yields the base
 * followed by "abc".
 */
fun _redpacketDetailUrl(rpId: String): String = DETAIL_URL_BASE + rpId

private const val TAG_RP = "RedPacketProbe"
private const val SEND_URL = "https://redpacket.example/im/probe/redpacket/send"
private const val CLAIM_URL = "https://redpacket.example/im/probe/redpacket/claim"
private const val DETAIL_URL_BASE = "https://redpacket.example/im/probe/redpacket/detail/"
/**
 * Matches the first entry of SUPPORTED_CURRENCIES, so the first chip starts selected.
 */
private val DEFAULT_CURRENCY = "TCO"

// 红包请求专用 OkHttpClient: 基于 Hilt 提供的 base client, connectTimeout 10s + readTimeout 15s.
@Volatile
internal var cachedRpHttpClient: OkHttpClient? = null

private fun getRpHttpClient(ctx: android.content.Context): OkHttpClient {
    // Fast path once any caller has stored the client.
    cachedRpHttpClient?.let { return it }
    synchronized(::cachedRpHttpClient) {
        // Another caller may have built the client while this one waited for the lock.
        cachedRpHttpClient?.let { return it }
        // The application context is used so the Hilt lookup goes through the application-level
        // component, whatever context the caller passed.
        val appContext = ctx.applicationContext
        val entryPoint = EntryPointAccessors.fromApplication(appContext, RedPacketHttpEntryPoint::class.java)
        val base = entryPoint.baseHttpClient()
        // newBuilder keeps the base client's shared setup, such as its connection pool and
        // interceptors, and overrides only the two timeouts.
        val client = base.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        // Stored before returning so every later call takes the fast path.
        cachedRpHttpClient = client
        return client
    }
}

/**
 * Content type for both the send and the claim request bodies.
 */
private val jsonMt = "application/json".toMediaType()

// 可选币种
private val SUPPORTED_CURRENCIES = listOf("TCO", "OZ", "SHKD", "PROBE")

// 金色 + 红色 配色
private val GoldDeep = Color(0xFFE07B00)      // 偏深暖金 border
private val GoldLight = Color(0xFFFFD54F)     // 主金色
private val RedDark = Color(0xFFC62828)       // 暗红
private val RedLight = Color(0xFFE53935)      // 主红背景
