/*
 * Shows a full-screen form that takes an invite code, checks it through InviteCodeRepository and
 * calls onVerified once the check succeeds. The entered text, the loading flag and the current
 * error message are held in remembered state. The local submit function reads and updates all
 * three. The keyboard's Done action and the button both call submit, which starts the check in a
 * coroutine tied to this composition. It then turns each non-success result into a localized
 * message shown under the text field.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.callavia.phoneos.R
import org.callavia.phoneos.invite.InviteCodeRepository
import org.callavia.phoneos.invite.InviteResult
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.background
import org.callavia.phoneos.ui.theme.cardBackground
import org.callavia.phoneos.ui.theme.cardBorder
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.surfaceDark
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary
import org.callavia.phoneos.ui.theme.textSecondary

@Composable
fun InviteCodeScreen(onVerified: () -> Unit) {
    val context = LocalContext.current
    // remember has no key, so one repository is built when the screen first enters composition and
    // is reused on every recomposition after that.
    val repo = remember { InviteCodeRepository(context) }
    // The scope is cancelled when this screen leaves composition, so a check still running at that
    // point never writes back to the state below.
    val scope = rememberCoroutineScope()
    // The controller can be null, which is why submit hides the keyboard through a safe call.
    val keyboard = LocalSoftwareKeyboardController.current

    // Holds the text exactly as typed and passes it to verifyCode unchanged, with no trimming or
    // case change here.
    var code by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // A null value means no error, and the text field's isError flag and the message below the
    // field both follow it.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // The Done key calls this without the button's enabled check, so a blank code can still reach
    // verifyCode, and the Empty branch is what shows a message for that case.
    fun submit() {
        // Setting isLoading before the launch makes a second Done press or tap return here, so
        // only one check runs at a time.
        if (isLoading) return
        keyboard?.hide()
        errorMsg = null
        isLoading = true
        scope.launch {
            // On Success isLoading stays true, so the button keeps its spinner and stays disabled
            // while onVerified takes over. Every other branch resets isLoading so the user can try
            // again.
            when (repo.verifyCode(code)) {
                InviteResult.Success -> onVerified()
                InviteResult.Invalid -> {
                    // The message comes from context.getString because stringResource can only be
                    // called from composable code, not from inside this coroutine.
                    errorMsg = context.getString(R.string.invite_error_invalid)
                    isLoading = false
                }
                InviteResult.Empty -> {
                    errorMsg = context.getString(R.string.invite_error_empty)
                    isLoading = false
                }
                InviteResult.NetworkError -> {
                    errorMsg = context.getString(R.string.invite_error_network)
                    isLoading = false
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        // The 32.dp horizontal padding bounds the width of the card and all the text in this
        // column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Wordmark, not localized
            Text(
                text = "ACME",
                color = primary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 6.sp
            )
            Spacer(Modifier.height(ExchangeStyle.Spacing.xs))
            Text(
                text = stringResource(R.string.invite_subtitle),
                color = textSecondary,
                fontSize = ExchangeStyle.Type.caption,
                letterSpacing = 2.sp
            )

            Spacer(Modifier.height(48.dp))

            // The card groups the title, the description, the input, the inline error and the
            // submit button.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = cardBackground),
                border = BorderStroke(1.dp, cardBorder)
            ) {
                Column(
                    modifier = Modifier.padding(ExchangeStyle.Spacing.xxl),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.invite_card_title),
                        color = textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                    Text(
                        text = stringResource(R.string.invite_card_desc),
                        color = textSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(ExchangeStyle.Spacing.xxl))

                    // Each edit clears errorMsg, so an old error disappears as soon as the user
                    // changes the code, before any new check runs.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it; errorMsg = null },
                        modifier = Modifier.fillMaxWidth(),
                        isError = errorMsg != null,
                        textStyle = LocalTextStyle.current.copy(
                            fontFamily = FontFamily.Monospace,
                            fontSize = ExchangeStyle.Type.titleSmall,
                            letterSpacing = 2.sp
                        ),
                        placeholder = {
                            Text(
                                text = "XXXXXX",
                                color = textMuted,
                                fontFamily = FontFamily.Monospace
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = primary.copy(alpha = 0.7f),
                            unfocusedBorderColor = cardBorder,
                            errorBorderColor = error,
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            errorTextColor = textPrimary,
                            cursorColor = primary,
                            errorCursorColor = error,
                            focusedContainerColor = surfaceDark,
                            unfocusedContainerColor = surfaceDark
                        )
                    )

                    // errorMsg is a delegated state property and cannot be smart-cast, so the Text
                    // below reads it again with !! after this null check.
                    if (errorMsg != null) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = errorMsg!!,
                            modifier = Modifier.align(Alignment.Start),
                            color = error,
                            fontSize = ExchangeStyle.Type.caption
                        )
                    }

                    Spacer(Modifier.height(ExchangeStyle.Spacing.xl))

                    // The button is off while a check runs or while the code is blank. For example
                    // "   " keeps it disabled because isNotBlank ignores whitespace.
                    Button(
                        onClick = { submit() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = !isLoading && code.isNotBlank(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primary,
                            disabledContainerColor = primary.copy(alpha = 0.3f)
                        )
                    ) {
                        // The fixed 50.dp height keeps the button the same size when the spinner
                        // replaces the label.
                        if (isLoading) {
                            // The background color is used as the foreground so the spinner stands
                            // out against the primary-colored button.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = background,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.invite_button),
                                color = background,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = ExchangeStyle.Type.body
                            )
                        }
                    }
                }
            }

            // The xxl spacing matches the card's inner padding and sets the footer apart from the
            // card.
            Spacer(Modifier.height(ExchangeStyle.Spacing.xxl))

            // The footer uses the smallest caption size and the muted color so it reads below the
            // card's content in weight.
            Text(
                text = stringResource(R.string.invite_footer),
                color = textMuted,
                fontSize = ExchangeStyle.Type.captionSmall,
                textAlign = TextAlign.Center
            )
        }
    }
}
