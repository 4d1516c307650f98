/*
 * Shows announcements in two Compose screens, a list and a detail page, each reading the
 * `AnnouncementViewModel` state flow, which defaults to a Hilt-provided instance. The list draws
 * `state.list` and flags an item as unread when its id is in `state.unreadIds`. Tapping an item
 * passes only its id to `onItemClick`. The detail screen looks up that id with `byId`, marks it
 * read once it is found, and shows an optional image and an optional button that opens a link.
 * Both screens share `TopBar` and the `fmtTime` formatter.
 */
package org.callavia.phoneos.announcement

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Returns an empty string for zero or negative timestamps, so an unset time shows a blank line
 * instead of a 1970 date. Any positive value is shown in the device's default locale and time
 * zone, for example as "yyyy-MM-dd HH:mm". A new formatter is built on every call, so no formatter
 * instance is shared between calls.
 */
private fun fmtTime(ms: Long): String =
    if (ms <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * Shared header for both screens: a back arrow that calls `onBack`, followed by the title. The
 * icon has no content description.
 */
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Outlined.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary)
        }
        Text(
            title,
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** 公告列表：点击进详情。 */
@Composable
fun AnnouncementListScreen(
    onBack: () -> Unit,
    onItemClick: (Long) -> Unit,
    viewModel: AnnouncementViewModel = hiltViewModel()
) {
    // Collecting the flow as Compose state recomposes this screen on every emission, so new items
    // and read-state changes show up without further calls.
    val state by viewModel.state.collectAsState()
    Surface(Modifier.fillMaxSize(), color = CallaViaTheme.ex.bg) {
        Column(Modifier.fillMaxSize()) {
            TopBar(stringResource(R.string.announcement_title), onBack)
            // With no items, a centred empty message takes the place of the list.
            if (state.list.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.announcement_empty),
                        color = CallaViaTheme.ex.textTertiary,
                        fontSize = ExchangeStyle.Type.body
                    )
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp, 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each row is keyed by announcement id, so a row keeps its identity when the
                    // list changes. `LazyColumn` throws if two items share the same key, so ids in
                    // `state.list` must be unique.
                    items(state.list, key = { it.id }) { item ->
                        val unread = item.id in state.unreadIds
                        Surface(
                            Modifier.fillMaxWidth().clickable { onItemClick(item.id) },
                            shape = RoundedCornerShape(12.dp),
                            color = CallaViaTheme.ex.card,
                            shadowElevation = 2.dp
                        ) {
                            Row(
                                Modifier.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The orange dot is drawn only for unread items. The 10dp start
                                // padding on the text column applies only then, so read items line
                                // up flush with the card edge.
                                if (unread) Box(
                                    Modifier.size(8.dp).clip(CircleShape)
                                        .background(CallaViaTheme.ex.orange)
                                )
                                // Weight 1f gives the text column all the width left over, which
                                // keeps the chevron pinned to the end of the row.
                                Column(Modifier.weight(1f).padding(start = if (unread) 10.dp else 0.dp)) {
                                    // Unread titles are semi-bold and read titles are normal
                                    // weight. Both are cut off after two lines.
                                    Text(
                                        item.title,
                                        color = CallaViaTheme.ex.textPrimary,
                                        fontSize = ExchangeStyle.Type.body,
                                        fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                                        maxLines = 2
                                    )
                                    Text(
                                        fmtTime(item.publishAt),
                                        color = CallaViaTheme.ex.textTertiary,
                                        fontSize = ExchangeStyle.Type.captionSmall
                                    )
                                }
                                Icon(
                                    Icons.Outlined.ChevronRight,
                                    null,
                                    tint = CallaViaTheme.ex.textTertiary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 公告详情：进入即标已读。 */
@Composable
fun AnnouncementDetailScreen(
    id: Long,
    onBack: () -> Unit,
    viewModel: AnnouncementViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    // This lookup runs on every recomposition. Because `state` is read above, a change to the list
    // triggers a new lookup.
    val a = viewModel.byId(id)
    // The effect is keyed on both the id and `state.list`. If the announcement is not loaded when
    // the screen opens, the effect runs again once the list changes and marks it read then. It
    // checks `byId` again instead of reusing `a`, so it acts on the current lookup. Because it
    // reruns on every list change, `markRead` can be called more than once for the same id.
    LaunchedEffect(id, state.list) {
        if (viewModel.byId(id) != null) viewModel.markRead(id)
    }
    Surface(Modifier.fillMaxSize(), color = CallaViaTheme.ex.card) {
        Column(Modifier.fillMaxSize()) {
            // If the announcement is not found, the header falls back to the generic announcements
            // title.
            TopBar(a?.title ?: stringResource(R.string.announcement_title), onBack)
            // A missing id shows the same empty message as the list screen.
            if (a == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.announcement_empty),
                        color = CallaViaTheme.ex.textTertiary
                    )
                }
            } else {
                // The body scrolls vertically because long content can be taller than the screen.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 8.dp)
                ) {
                    // The image is shown only when `imageUrl` is non-null. The spacer sits inside
                    // the same block, so no gap is left when there is no image.
                    a.imageUrl?.let {
                        AsyncImage(
                            it, null,
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    Text(
                        a.title,
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = ExchangeStyle.Type.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        fmtTime(a.publishAt),
                        color = CallaViaTheme.ex.textTertiary,
                        fontSize = ExchangeStyle.Type.captionSmall
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        a.content,
                        color = CallaViaTheme.ex.textSecondary,
                        fontSize = ExchangeStyle.Type.body
                    )
                    // The call-to-action button appears only when `ctaUrl` is non-null.
                    a.ctaUrl?.let { url ->
                        Spacer(Modifier.height(20.dp))
                        // The label is read here, in composable scope, because `stringResource`
                        // cannot be called inside the `onClick` lambda.
                        val cta = stringResource(R.string.announcement_cta)
                        PillCtaButton(
                            text = cta,
                            onClick = {
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    )
                                }
                            }
                        )
                    }
                    // Bottom spacing keeps the last element clear of the screen edge when scrolled
                    // to the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
