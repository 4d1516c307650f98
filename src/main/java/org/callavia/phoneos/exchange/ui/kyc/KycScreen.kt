/*
 * Shows the real-name verification screen: it collects name, ID number and privacy consent, and
 * launches the face verification SDK when the view model asks for it. The screen reads
 * KycViewModel.state. Edits, the privacy toggle, submit and error dismissal are sent back to the
 * view model. When state.pendingFaceVerify holds a certify id, a LaunchedEffect calls
 * AliyunFaceVerifier.verify with the hosting Activity and passes the outcome to
 * onFaceVerifyResult. Any failure on that path, including a non-Activity context or a thrown
 * exception, is turned into a failed FaceVerifyOutcome instead of escaping the effect. Exactly one
 * status panel is shown, followed by an optional error banner and an always-present disclaimer.
 */
package org.callavia.phoneos.exchange.ui.kyc

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.AccentInfoCard
import org.callavia.phoneos.ui.screen.components.OutlinedListCard
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.screen.components.SecureFlagEffect
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import kotlinx.coroutines.CancellationException

/**
 * 实人认证页面: 输入姓名与身份证号, 提交后拉起人脸认证 SDK.
 */
@Composable
fun KycScreen(
    viewModel: KycViewModel = hiltViewModel(),
    onBack: () -> Unit = {},
) {
    SecureFlagEffect()

    // Each new emission of the state flow recomposes the screen. userInfo may be null, and the
    // panel chain below treats null as not verified.
    val state by viewModel.state.collectAsState()
    val info = state.userInfo
    val ctx = LocalContext.current

    // pendingFaceVerify 变化时拉起人脸认证 SDK, 结果回灌 ViewModel.
    // ctx 不是 Activity 时不调用 verify, 直接回灌失败结果.
    LaunchedEffect(state.pendingFaceVerify) {
        // The effect is keyed on pendingFaceVerify. A new certify id cancels any running launch
        // and starts a fresh one. A null value (no verification requested) returns at once.
        // Recomposition with the same id does not relaunch the SDK.
        val certifyId = state.pendingFaceVerify ?: return@LaunchedEffect
        val activity = ctx as? Activity
        if (activity == null) {
            viewModel.onFaceVerifyResult(
                FaceVerifyOutcome(
                    passed = false,
                    errorMsg = "Context 非 Activity, 无法拉起 SDK",
                )
            )
            return@LaunchedEffect
        }
        try {
            val outcome = AliyunFaceVerifier.verify(activity, certifyId)
            // The outcome is passed back as is. Whether it passed or failed is left to the view
            // model.
            viewModel.onFaceVerifyResult(outcome)
        } catch (e: CancellationException) {
            // Cancellation must be rethrown. Without this, the Throwable catch below would swallow
            // it whenever the key changes or the screen leaves composition, and report a false
            // failure to the view model.
            throw e
        } catch (t: Throwable) {
            // 兜底: ZIMFacade 调用本身抛异常时回灌失败结果
            Log.e("KycScreen", "ZIMFacade.verify threw: ${t.message}", t)
            // The message ends with the exception's simple class name, for example
            // "(IllegalStateException)", so different failures can be told apart on screen.
            viewModel.onFaceVerifyResult(
                FaceVerifyOutcome(
                    passed = false,
                    errorMsg = "认证服务初始化失败, 请稍后重试 (${t.javaClass.simpleName})",
                )
            )
        }
    }

    // The top bar and the page use the same card colour. scrolledContainerColor is set as well, so
    // the bar keeps that colour once the content scrolls under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { KycTopBarTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackIconContent() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = CallaViaTheme.ex.card,
                    scrolledContainerColor = CallaViaTheme.ex.card,
                ),
            )
        },
        containerColor = CallaViaTheme.ex.card,
    ) { padding ->
        Column(
            Modifier.fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // ── 状态卡 ─────────────────────────────────────────────
            if (info != null && info.isKycVerified) {
                // The branches have a fixed precedence: verified first, then a pending face
                // launch, then result checking, then the form. For example, if a certify id is
                // pending while isCheckingVerify is also true, the launching card is shown. A
                // verified user with no realName gets the localized default label instead.
                VerifiedCard(info.realName ?: stringResource(R.string.kyc_default_verified_user))
            } else if (state.pendingFaceVerify != null) {
                LaunchingFaceCard()
            } else if (state.isCheckingVerify) {
                CheckingResultCard()
            } else {
                // The form appears only when the user is not verified and neither a face launch
                // nor a result check is in progress.
                InputForm(state, viewModel)
            }

            // The banner sits under whichever panel is shown. Tapping it calls clearError, which
            // removes it once errorMsg becomes null.
            state.errorMsg?.let { errorMsg ->
                Spacer(Modifier.height(ExchangeStyle.Spacing.md))
                ErrorBanner(errorMsg) { viewModel.clearError() }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
            // The disclaimer is shown in every state, including after verification.
            DisclaimerCard()
        }
    }
}

@Composable
private fun VerifiedCard(name: String) {
    // The name passes through maskName before display. For example, "Alice" becomes "A****", and a
    // one-letter name is shown unchanged.
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.green,
        containerColor = CallaViaTheme.ex.greenBg,
    ) {
        Column(
            Modifier.padding(ExchangeStyle.Spacing.xxl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Default.CheckCircle, contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = CallaViaTheme.ex.green,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.md))
            Text(
                stringResource(R.string.kyc_passed_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
            Text(
                stringResource(R.string.kyc_passed_label_name) + ": ${maskName(name)}",
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.bodySmall,
            )
        }
    }
}

@Composable
private fun LaunchingFaceCard() {
    // This card and CheckingResultCard share the same orange accent and background. They differ
    // only in their inner content.
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.orange,
        containerColor = CallaViaTheme.ex.orangeBg,
    ) {
        LaunchingFaceContent()
    }
}

@Composable
private fun CheckingResultCard() {
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.orange,
        containerColor = CallaViaTheme.ex.orangeBg,
    ) {
        CheckingResultContent()
    }
}

@Composable
private fun InputForm(state: KycUiState, vm: KycViewModel) {
    // Every input is disabled while isSubmitting is true, so the values cannot change under a
    // request in flight.
    OutlinedListCard {
        Column(Modifier.padding(ExchangeStyle.Spacing.xl)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Verified, contentDescription = null, modifier = Modifier.size(22.dp),
                    tint = CallaViaTheme.ex.orange,
                )
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                Text(
                    stringResource(R.string.kyc_form_title),
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.body,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Text(
                stringResource(R.string.kyc_form_subtitle),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

            val fieldShape = RoundedCornerShape(8.dp)
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = CallaViaTheme.ex.orange,
                unfocusedBorderColor = CallaViaTheme.ex.cardBorder,
                focusedTextColor = CallaViaTheme.ex.textPrimary,
                unfocusedTextColor = CallaViaTheme.ex.textPrimary,
                cursorColor = CallaViaTheme.ex.orange,
                focusedLabelColor = CallaViaTheme.ex.orange,
                unfocusedLabelColor = CallaViaTheme.ex.textSecondary,
            )

            // The field is controlled. Each change sends the full text to setRealName, and the
            // displayed value comes only from state.realName.
            OutlinedTextField(
                value = state.realName,
                onValueChange = vm::setRealName,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSubmitting,
                label = { RealNameLabel() },
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors,
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.md))

            // The ASCII keyboard type asks the IME for a plain keyboard. It restricts nothing, so
            // setIdCard still receives whatever text is typed or pasted.
            OutlinedTextField(
                value = state.idCard,
                onValueChange = vm::setIdCard,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isSubmitting,
                label = { IdCardLabel() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                shape = fieldShape,
                colors = fieldColors,
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.lg))

            // 隐私条款确认
            Row(
                Modifier.fillMaxWidth().clickable {
                    // A Row's clickable has no enabled flag here, so this check mirrors the
                    // Checkbox's enabled = !isSubmitting. Without it, tapping the label text could
                    // still flip consent during submission.
                    if (!state.isSubmitting) {
                        vm.setPrivacyAgreed(!state.privacyAgreed)
                    }
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Flipping the stored value is the only way the box changes. Both the row tap and
                // the checkbox tap go through setPrivacyAgreed.
                Checkbox(
                    checked = state.privacyAgreed,
                    onCheckedChange = { vm.setPrivacyAgreed(it) },
                    enabled = !state.isSubmitting,
                    colors = CheckboxDefaults.colors(
                        checkedColor = CallaViaTheme.ex.orange,
                        uncheckedColor = CallaViaTheme.ex.cardBorder,
                    ),
                )
                Text(
                    stringResource(R.string.kyc_privacy_agree),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )
            }
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

            // The button depends on isSubmitting alone. It does not look at privacyAgreed or the
            // field contents before calling submit.
            PillCtaButton(
                text = stringResource(R.string.kyc_cta_next),
                onClick = vm::submit,
                enabled = !state.isSubmitting,
                loading = state.isSubmitting,
            )
        }
    }
}

@Composable
private fun ErrorBanner(msg: String, onDismiss: () -> Unit) {
    // The whole card is the dismiss target. The trailing dismiss text is only a label and has no
    // click handler of its own.
    AccentInfoCard(
        accentColor = CallaViaTheme.ex.red,
        containerColor = CallaViaTheme.ex.redBg,
        modifier = Modifier.clickable(onClick = onDismiss),
    ) {
        Row(
            modifier = Modifier.padding(ExchangeStyle.Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.ErrorOutline, contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = CallaViaTheme.ex.red,
            )
            Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
            Text(
                msg,
                modifier = Modifier.weight(1f),
                color = CallaViaTheme.ex.red,
                fontSize = ExchangeStyle.Type.caption,
            )
            Text(
                stringResource(R.string.kyc_error_dismiss),
                color = CallaViaTheme.ex.textSecondary,
                fontSize = ExchangeStyle.Type.captionSmall,
            )
        }
    }
}

@Composable
private fun DisclaimerCard() {
    // The disclaimer content is wrapped in the same outlined card style as the input form.
    OutlinedListCard {
        DisclaimerContent()
    }
}

// 保留首字, 其余替换为 *
private fun maskName(name: String): String =
    if (name.length <= 1) name else name.first() + "*".repeat(name.length - 1)
