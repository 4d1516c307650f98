package org.callavia.phoneos.ui.cards

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders an [AiCardEnvelope] by dispatching on its card type to the matching
 * card composable.
 *
 * For Auth and Risk cards, [liveStatus], when non-null, replaces the status carried
 * by the envelope.
 */
@Composable
fun AiCardComposable(
    envelope: AiCardEnvelope,
    liveStatus: AiCardStatus? = null,
    onConfirm: () -> Unit = {},
    onCancel: () -> Unit = {},
    onExpire: () -> Unit = {},
    onAction: (String) -> Unit = {},
    onSelect: (String) -> Unit = {},
    onAck: () -> Unit = {},
    onPlayVideo: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // liveStatus reaches only Auth and Risk cards; the other card types ignore it. Each card type
    // receives just the callbacks it uses, so onConfirm and onExpire never reach Info, Select or
    // Edu cards, and onAction, onSelect, onAck and onPlayVideo each reach one card type only.
    when (envelope) {
        is AiCardEnvelope.InfoCard -> InfoCardComposable(envelope, onAction, modifier)
        is AiCardEnvelope.SelectCard -> SelectCardComposable(envelope, onSelect, onCancel, modifier)
        is AiCardEnvelope.AuthCard -> AuthCardComposable(
            // A non-null liveStatus overrides the envelope's own status.
            envelope.copy(status = liveStatus ?: envelope.status),
            onConfirm, onCancel, onExpire, modifier,
        )
        is AiCardEnvelope.EduCard -> EduCardComposable(envelope, onAck, onPlayVideo, modifier)
        is AiCardEnvelope.RiskCard -> RiskCardComposable(
            envelope.copy(status = liveStatus ?: envelope.status),
            onConfirm, onCancel, onExpire, modifier,
        )
    }
}
