/*
 * Holds fixed composable lambdas that draw the icons and labels for the friend list screen: back
 * and search controls, an add-friend icon, an online badge, accept and reject icons, a
 * blocked-user glyph and dialog or button labels. Each lambda is stored as a val on a singleton
 * object, so one instance is created and reused on every recomposition. None of them holds state;
 * each reads string resources and theme colors when it composes.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.success
import org.callavia.phoneos.ui.theme.textMuted
import org.callavia.phoneos.ui.theme.textPrimary

/** Pre-compiled Compose lambdas used in FriendListScreen. */
internal object ComposableSingletonsFriendListScreenKt {
    /**
     * The localized content description lets accessibility services announce this as a back
     * control.
     */
    internal val `lambda$588932659`: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, stringResource(R.string.action_back), tint = textPrimary)
    }

    internal val `lambda$454111739`: @Composable () -> Unit = {
        Text(stringResource(R.string.search_friends), color = textMuted, fontSize = ExchangeStyle.Type.bodySmall)
    }

    /**
     * A null content description marks the search glyph as decorative, since the placeholder text
     * already names the field.
     */
    internal val `lambda$2005766268`: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, null, modifier = Modifier.size(18.dp), tint = textMuted)
    }

    /**
     * This is 16dp against the search icon's 18dp; unlike the search glyph, it has a description
     * because it acts as a button.
     */
    internal val `lambda$828652789`: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, stringResource(R.string.action_clear), modifier = Modifier.size(16.dp), tint = textMuted)
    }

    /**
     * No tint is given, so Icon falls back to the surrounding LocalContentColor.
     */
    internal val `lambda$-2133082053`: @Composable () -> Unit = {
        Icon(Icons.Filled.PersonAdd, stringResource(R.string.add_friend))
    }

    /**
     * This composes nothing at all.
     */
    internal val `lambda$714317707`: @Composable () -> Unit = { }

    internal val `lambda$102276177`: @Composable () -> Unit = {
        run {
            // The 8dp by 2dp padding keeps the success-colored micro label clear of whatever
            // background wraps it.
            Text(stringResource(R.string.friend_status_online), modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp), color = success, fontSize = ExchangeStyle.Type.micro)
        }
    }

    /**
     * The RowScope receiver lets this lambda be passed where Row-scoped content is expected, such
     * as button content.
     */
    internal val `lambda$-357991252`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_cancel), color = textMuted, fontSize = ExchangeStyle.Type.caption)
    }

    internal val `lambda$-1596146333`: @Composable () -> Unit = {
        run {
            // Accept and reject share a 20dp size and differ only by glyph and by success versus
            // error tint.
            Icon(Icons.Filled.Check, stringResource(R.string.accept), modifier = Modifier.size(20.dp), tint = success)
        }
    }

    internal val `lambda$-24872820`: @Composable () -> Unit = {
        run {
            Icon(Icons.Filled.Close, stringResource(R.string.reject), modifier = Modifier.size(20.dp), tint = error)
        }
    }

    internal val `lambda$-917395791`: @Composable () -> Unit = {
        run {
            Box(modifier = Modifier, contentAlignment = Alignment.Center) {
                // This is decorative with no description; the Box has no size of its own, so it
                // wraps the 24dp icon.
                Icon(Icons.Filled.PersonOff, null, modifier = Modifier.size(24.dp), tint = textMuted)
            }
        }
    }

    internal val `lambda$-1858237357`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.unblock), color = primary, fontSize = ExchangeStyle.Type.caption)
    }
}
