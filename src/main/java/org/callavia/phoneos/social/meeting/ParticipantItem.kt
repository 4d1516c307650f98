/*
 * Immutable snapshot of one meeting participant's identity, speaking state and mute state, visible
 * within this module.
 */
package org.callavia.phoneos.social.meeting

internal data class ParticipantItem(
    val identity: String,
    val name: String,
    val isLocal: Boolean,
    val isSpeaking: Boolean,
    val avatarUrl: String? = null,
    val isMuted: Boolean = false,
)
