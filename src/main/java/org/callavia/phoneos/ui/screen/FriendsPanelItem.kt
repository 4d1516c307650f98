/*
 * Draws one friend row in a lazy list. The item at the index is cast to a friend record and shown
 * as a circular avatar with the name's first character, the name with an online or offline label,
 * and a chat icon. Tapping the row passes that friend to the callback. A thin divider follows each
 * row and is inset so it starts past the avatar.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun LazyItemScope.FriendsPanelItem(
    index: Int,
    items: List<Any?>,
    onTapFriend: (OpenIMManager.FriendInfo) -> Unit,
) {
    // The cast throws if the item at this index is not a friend record, so callers must pass a
    // list that holds only friend records.
    val info = items[index] as OpenIMManager.FriendInfo
    Surface(
        color = CallaViaTheme.ex.card,
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = remember(onTapFriend, info) { { onTapFriend(info) } })
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) returns an empty string for an empty name, so the avatar then shows no
                // letter instead of failing.
                Text(
                    info.name.take(1), fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary, fontSize = 15.sp
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left over after the avatar, spacer and
            // icon. A long name is then cut with an ellipsis instead of pushing the icon out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    info.name, fontWeight = FontWeight.Medium, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = CallaViaTheme.ex.textPrimary,
                )
                // The label comes only from the isOnline flag.
                val status = if (info.isOnline) "在线用户" else "离线"
                Text(status, fontSize = 11.sp, color = CallaViaTheme.ex.textTertiary)
            }
            Icon(
                Icons.AutoMirrored.Filled.Chat, "Message",
                modifier = Modifier.size(18.dp), tint = CallaViaTheme.ex.textTertiary,
            )
        }
    }
    HorizontalDivider(
        thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder,
        modifier = Modifier.padding(start = 72.dp)
    )
}
