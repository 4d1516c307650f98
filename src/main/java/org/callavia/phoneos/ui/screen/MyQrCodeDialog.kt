/*
 * Shows a dialog with a QR code that encodes a payload string, along with a title, a subtitle and
 * a close button. The bitmap is built once per payload and shown at a fixed size. Long-pressing it
 * saves the same bitmap to the gallery, and a toast reports the result. Closing the dialog and
 * dismissing it both call the caller's onDismiss.
 */
package org.callavia.phoneos.ui.screen

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.social.QrCodeHelper
import org.callavia.phoneos.ui.screen.components.ExchangeCustomDialog
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * When saveFileName is omitted, its default is evaluated on every recomposition, so the name
 * carries the current millisecond timestamp and the remembered onSave below is rebuilt with each
 * new name.
 */
@Composable
fun QrCodeDialog(
    title: String,
    subtitle: String,
    payload: String,
    onDismiss: () -> Unit,
    saveFileName: String = "probe_qr_${System.currentTimeMillis()}",
) {
    val context = LocalContext.current
    // QR generated from the payload, with the launcher icon painted in the centre.
    val bitmap = remember(payload) {
        QrCodeHelper.encode(
            text    = payload,
            size    = 480,           // produce a crisp 480 px bitmap, scale down at render time
            context = context,
            logoResId = R.mipmap.ic_launcher,
        )
    }
    // Returns a lambda rather than running the save. saveToGallery reports success as a Boolean,
    // and the toast shows either a saved message or a hint to check gallery permission.
    val onSave = remember(context, bitmap, saveFileName) {
        {
            val ok = QrCodeHelper.saveToGallery(context, bitmap, saveFileName)
            Toast.makeText(
                context,
                if (ok) "已保存到相册" else "保存失败, 请检查相册权限",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
    ExchangeCustomDialog(
        onDismiss = onDismiss,
        title     = title,
        content   = {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The white rounded box gives the code a light margin behind it. The empty onClick
                // fills combinedClickable's required tap handler, so a tap does nothing and only a
                // long press saves.
                Box(
                    Modifier
                        .size(240.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(ExchangeStyle.Spacing.md)
                        // Long-press the QR itself to save it to the gallery.
                        .combinedClickable(
                            onLongClick = onSave,
                            onClick = {},
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 480 px bitmap is scaled down to 216 dp here, which keeps it sharp on
                    // dense screens.
                    Image(
                        bitmap             = bitmap.asImageBitmap(),
                        contentDescription = "QR code",
                        modifier           = Modifier.size(216.dp),
                    )
                }

                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // A hint that tells the user about the long-press save gesture.
                Text(
                    "长按二维码保存到相册",
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall,
                )

                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                // The caller's subtitle appears below the hint in a slightly larger caption size.
                Text(subtitle,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption)
            }
        },
        buttons = {
            PillCtaButton(
                text     = "关闭",
                onClick  = onDismiss,
            )
        },
    )
}
