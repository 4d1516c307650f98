/*
 * Shows the bind-choice dialog as a stack of full-width buttons for yes, an optional import, no
 * and later, each passing its click straight to the matching callback. The composable keeps no
 * state and makes no decision itself. The import button appears only when onChooseImport is
 * non-null. Dismissal goes through a wrapper, so a null onDismiss still yields a callable that
 * does nothing.
 */
package org.callavia.phoneos.exchange.ui.binding

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/** 绑定选择对话框：是 / 否 / 稍后绑定 / 可选「导入」。 */
@Composable
fun ChooseBindDialog(
    onChooseYes: () -> Unit,
    onChooseNo: () -> Unit,
    onChooseLater: () -> Unit,
    onChooseImport: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // Keyed on onDismiss, so the same wrapper instance survives recompositions until the callback
    // changes; the safe call turns a null onDismiss into a no-op.
    val dismiss: () -> Unit = remember(onDismiss) { { onDismiss?.invoke() } }
    ExchangeCustomDialog(
        onDismiss = dismiss,
        title = stringResource(R.string.first_launch_choose_bind_title),
        content = { Text("\uD83E\uDD16", fontSize = 40.sp) },
    ) {
        // Left-aligned column spaced by the small theme spacing; button order here is the visual
        // order, with import slotted between yes and no.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.sm),
            horizontalAlignment = Alignment.Start,
        ) {
            // The primary action is the only filled button; it shares pill height and radius with
            // the outlined buttons so all rows line up.
            Button(
                onClick = onChooseYes,
                modifier = Modifier.fillMaxWidth().height(ExchangeStyle.pillHeight),
                shape = RoundedCornerShape(ExchangeStyle.pillRadius),
                colors = ButtonDefaults.buttonColors(
                    containerColor = CallaViaTheme.ex.orange,
                ),
            ) { Text(stringResource(R.string.first_launch_choose_bind_yes), fontSize = 16.sp) }

            // The null check smart-casts onChooseImport, which lets it be passed directly as a
            // non-null onClick below.
            if (onChooseImport != null) {
                OutlinedButton(
                    onClick = onChooseImport,
                    modifier = Modifier.fillMaxWidth().height(ExchangeStyle.pillHeight),
                    shape = RoundedCornerShape(ExchangeStyle.pillRadius),
                    border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
                ) {
                    Text(stringResource(R.string.first_launch_choose_bind_import), fontSize = 16.sp)
                }
            }
            // Styled exactly like the import button, an orange one-dp outline with no fill, so the
            // two read as equal secondary choices.
            OutlinedButton(
                onClick = onChooseNo,
                modifier = Modifier.fillMaxWidth().height(ExchangeStyle.pillHeight),
                shape = RoundedCornerShape(ExchangeStyle.pillRadius),
                border = BorderStroke(1.dp, CallaViaTheme.ex.orange),
            ) {
                Text(stringResource(R.string.first_launch_choose_bind_no), fontSize = 16.sp)
            }
            // No fixed height or border, which makes "later" the least prominent option.
            TextButton(
                onClick = onChooseLater,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.first_launch_choose_bind_later), fontSize = 16.sp)
            }
        }
    }
}
