/*
 * Shows at most one system announcement at a time as a modal dialog. AnnouncementGate collects the
 * view model's state and, whenever the announcement list changes while nothing is showing, asks
 * popupCandidate for one announcement and keeps it in local remembered state.
 * AnnouncementPopupDialog renders it and reports closing through onClose, which records the
 * announcement as popup-shown and read before clearing that state. Announcements with level 2 or
 * higher are treated as forced.
 */
package org.callavia.phoneos.announcement

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import org.callavia.phoneos.R
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

/**
 * Pops the view model's popup candidate once announcements are loaded;
 * on close records both popup-shown AND read.
 */
@Composable
fun AnnouncementGate() {
    val vm: AnnouncementViewModel = hiltViewModel()
    val state by vm.state.collectAsState()
    // Held with remember, not rememberSaveable, so it is lost on a configuration change; the
    // effect below then asks popupCandidate again.
    var popup by remember { mutableStateOf<SystemAnnouncement?>(null) }

    // Keyed on state.list, so it re-runs only when the list changes. The null check keeps a new
    // list from replacing a dialog already on screen. If popupCandidate returns null, nothing
    // appears until the list changes again.
    LaunchedEffect(state.list) {
        if (popup == null && state.list.isNotEmpty()) {
            popup = vm.popupCandidate()
        }
    }

    // onClose records both marks before clearing popup. Clearing it removes the dialog from
    // composition. It does not trigger a new candidate lookup, because the effect is not keyed on
    // popup.
    popup?.let { announcement ->
        AnnouncementPopupDialog(
            announcement = announcement,
            forced       = announcement.level >= 2,
            onClose      = {
                vm.markPopupShown(announcement.id)
                vm.markRead(announcement.id)
                popup = null
            },
        )
    }
}

/** A forced announcement can only be closed through its button, not by back press or outside click. */
@Composable
private fun AnnouncementPopupDialog(
    announcement: SystemAnnouncement,
    forced: Boolean,
    onClose: () -> Unit,
) {
    val ctx = LocalContext.current
    // Forced dialogs are blocked twice: in onDismissRequest and through the DialogProperties
    // flags. The only way to close one is the button that calls onClose.
    Dialog(
        onDismissRequest = { if (!forced) onClose() },
        properties = DialogProperties(
            dismissOnBackPress   = !forced,
            dismissOnClickOutside = !forced,
        ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(CallaViaTheme.ex.card)
                .padding(20.dp),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // Capped at 480dp and scrollable, so a long image and text scroll inside the card
            // instead of growing the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // Optional banner image.
                val url = announcement.imageUrl
                if (url != null) {
                    AsyncImage(
                        model = url,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                    )
                    // The gap is added only when an image is shown, so image-less announcements
                    // start with the title.
                    Spacer(Modifier.height(12.dp))
                }
                Text(
                    text = announcement.title,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = ExchangeStyle.Type.title,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = announcement.content,
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.body,
                )
                Spacer(Modifier.height(18.dp))
                val ctaUrl = announcement.ctaUrl
                // The call-to-action button only opens the link. It does not close the dialog or
                // mark the announcement read.
                if (ctaUrl != null) {
                    PillCtaButton(
                        text = stringResource(R.string.announcement_cta),
                        onClick = {
                            runCatching {
                                // runCatching swallows any failure here, such as no installed app
                                // handling the URI, so a bad link does nothing instead of
                                // crashing.
                                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ctaUrl)))
                            }
                        },
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // When a call-to-action exists, this button gets the cardBorder colour so it
                // stands apart from the link button. Otherwise it passes null, leaving the colour
                // to PillCtaButton.
                PillCtaButton(
                    text = stringResource(R.string.announcement_got_it),
                    onClick = onClose,
                    containerColor = if (announcement.ctaUrl != null)
                        CallaViaTheme.ex.cardBorder
                    else
                        null,
                )
            }
        }
    }
}
