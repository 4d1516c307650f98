/*
 * Holds reusable pieces of the social screen's interface as top-level composable lambdas: menu
 * texts and icons, search-field decorations, dialog button contents, a list header and divider,
 * and two fixed rows. Each lambda is created once, and callers pass it into a slot parameter such
 * as a button's content, a menu item's text or icon, or a text field's placeholder. Colors come
 * from CallaViaTheme.ex, text sizes and spacing from ExchangeStyle, and labels from string
 * resources. All of these are read when the lambda composes, so theme or locale changes show up on
 * the next recomposition.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * The RowScope receiver matches button content slots; it reads R.string.common_cancel, a separate
 * resource from the R.string.cancel used by the other two cancel lambdas below.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.common_cancel),
        color = CallaViaTheme.ex.textSecondary
    )
}

/**
 * Unlike the other icons here, this one gives a content description, so accessibility services
 * announce it.
 */
internal val addMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.AddCircleOutline,
        contentDescription = "menu",
        modifier = Modifier.size(28.dp),
        tint = CallaViaTheme.ex.orange
    )
}

internal val myQrCodeMenuText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.smile_my_qr_code))
}

/**
 * A null contentDescription marks the icon as decorative; the paired text lambda supplies the
 * label that is read out.
 */
internal val myQrCodeMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.QrCode2,
        contentDescription = null,
    )
}

internal val createGroupMenuText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.smile_create_group))
}

internal val createGroupMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.GroupAdd,
        contentDescription = null,
    )
}

internal val scanQrMenuText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.smile_scan_qr))
}

internal val scanQrMenuIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.QrCodeScanner,
        contentDescription = null,
    )
}

/**
 * The placeholder uses the smaller bodySmall size in the secondary color, so it looks different
 * from text the user has typed.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.smile_search_groups_friends),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.bodySmall
    )
}

internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = CallaViaTheme.ex.textSecondary
    )
}

/**
 * Adds no click handling of its own; the caller that places it in a slot is expected to clear the
 * query.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = null,
        tint = CallaViaTheme.ex.textSecondary
    )
}

/**
 * The 0.5.dp thickness gives a hairline between list rows in the card border color.
 */
internal val listDivider: @Composable () -> Unit = {
    HorizontalDivider(
        color = CallaViaTheme.ex.cardBorder,
        thickness = 0.5.dp
    )
}

/**
 * Icon, spacer and text sit in the caller's Row. Modifier.weight(1f) gives the text all the width
 * left after the icon and spacer, and TextAlign.Start keeps it next to the icon. Both the icon and
 * the text use the red theme color.
 */
internal val deleteChatButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        tint = CallaViaTheme.ex.red
    )
    Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
    Text(
        text = stringResource(id = R.string.smile_delete_chat),
        modifier = Modifier.weight(1f),
        color = CallaViaTheme.ex.red,
        textAlign = TextAlign.Start
    )
}

/**
 * Reads R.string.cancel rather than common_cancel, so changing one label leaves the other
 * unchanged.
 */
internal val deleteChatCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.cancel),
        color = CallaViaTheme.ex.textSecondary
    )
}

/**
 * The LazyItemScope receiver lets it be passed straight as lazy-list item content. Because
 * background comes before padding in the modifier chain, the card color also fills the 16dp by 8dp
 * padded area across the full width.
 */
internal val recentMessagesHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.smile_recent_messages),
        modifier = Modifier
            .fillMaxWidth()
            .background(CallaViaTheme.ex.card)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = CallaViaTheme.ex.textSecondary,
        fontSize = ExchangeStyle.Type.caption
    )
}

/**
 * A fixed pinned entry; the title is a literal string and the description comes from a resource.
 * It adds no click handling of its own.
 */
internal val probeSmileAgentRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // clip comes before background, so the 15%-alpha orange fill is drawn as a 48dp circle; in
        // the other order the fill would be a square.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(CallaViaTheme.ex.orange.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // A 28dp icon inside the 48dp circle leaves a 10dp margin on each side, and
            // contentAlignment centers it.
            Icon(
                imageVector = Icons.Filled.SmartToy,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = CallaViaTheme.ex.orange
            )
        }
        Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
        // weight(1f) gives the column the width left after the 48dp avatar and the spacer. That
        // bounded width is what lets the one-line description end in an ellipsis instead of
        // overflowing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            content = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Text(
                            text = "Probe Smile Agent",
                            color = CallaViaTheme.ex.textPrimary,
                            fontSize = ExchangeStyle.Type.body,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                        Spacer(modifier = Modifier.width(6.dp))
                        Icon(
                            imageVector = Icons.Filled.PushPin,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = CallaViaTheme.ex.orange
                        )
                    }
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = stringResource(id = R.string.social_probe_smile_desc),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.caption,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        )
    }
}

/**
 * The row sets no fillMaxWidth. The weighted label still takes the remaining width from the
 * parent's bounded constraint, which pushes the chevron to the trailing edge.
 */
internal val addFriendRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = CallaViaTheme.ex.orange
        )
        // Uses the same ExchangeStyle.Spacing.md gap as the agent row and the delete button, so
        // their icons and labels line up.
        Spacer(modifier = Modifier.width(ExchangeStyle.Spacing.md))
        Text(
            text = stringResource(id = R.string.smile_add_friend),
            modifier = Modifier.weight(1f),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.body
        )
        // The chevron uses the secondary color and keeps its default icon size, as a plain hint
        // that the row leads somewhere.
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = CallaViaTheme.ex.textSecondary
        )
    }
}

/**
 * A hint shown in the group-name field in the secondary color.
 */
internal val groupNamePlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.smile_group_name_hint),
        color = CallaViaTheme.ex.textSecondary
    )
}

/**
 * The same appearance as deleteChatCancelButtonContent, kept as its own instance for the
 * create-group dialog.
 */
internal val createGroupCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.cancel),
        color = CallaViaTheme.ex.textSecondary
    )
}
