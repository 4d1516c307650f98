package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.ui.components.LetterAvatar
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// Friend row: LetterAvatar, display name (remark if set, else nickname), user ID and a chevron.
internal class FriendRowContent(
    private val info: OpenIMManager.FriendInfo,
) {
    @Composable operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            LetterAvatar(info.nickname, info.faceURL, 44.dp)
            Spacer(Modifier.width(ExchangeStyle.Spacing.md))
            Column(
                modifier              = Modifier.weight(1f),
            ) {
                Text(
                    info.remark?.takeIf { it.isNotBlank() } ?: info.nickname,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium,
                )
                Text(info.userID, color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.captionSmall)
            }
            Icon(Icons.Filled.ChevronRight, null, tint = CallaViaTheme.ex.textSecondary)
        }
    }
}
