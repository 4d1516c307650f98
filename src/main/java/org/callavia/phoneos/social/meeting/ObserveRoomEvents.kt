/*
 * Listens to a LiveKit room's event stream and keeps Compose state in step with it. When
 * participants or tracks change, it subscribes to new remote tracks and rebuilds the participant
 * list on the main thread. When the active speakers change, it updates the speaking set first.
 * When the room disconnects, it shows a toast and calls onLeave. When the room metadata changes,
 * it parses the lecture settings again before checking audio subscriptions.
 */
package org.callavia.phoneos.social.meeting

import android.content.Context

import androidx.compose.runtime.MutableState

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteTrackPublication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.observeRoomEvents(
    room: Room,
    isHost: Boolean,
    hostNick: String,
    activeSpeakers: MutableState<Set<String>>,
    micMuted: MutableState<Boolean>,
    participants: MutableState<List<ParticipantItem>>,
    ctx: Context,
    onLeave: () -> Unit,
    lectureModeEnabled: MutableState<Boolean>,
    lectureSpeakers: MutableState<Set<String>>
) {
    // Collecting suspends as long as the flow emits, so this call does not return by itself.
    // Events are handled one at a time, and each withContext block finishes before the next event
    // is read.
    room.events.events.collect { event ->
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                // Any remote track the joining participant has already published but that is not
                // subscribed yet gets subscribed here.
                event.participant.trackPublications.values.forEach { pub ->
                    if (pub is RemoteTrackPublication && !pub.subscribed) {
                        // runCatching drops a failed subscription, so one bad track does not stop
                        // the loop or skip the list refresh below.
                        runCatching { pub.setSubscribed(true) }
                    }
                }
                // The refresh receives the Compose state holders, so it runs on the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    refreshParticipantsList(
                        room = room,
                        isHost = isHost,
                        hostNick = hostNick,
                        activeSpeakers = activeSpeakers,
                        micMuted = micMuted,
                        participants = participants
                    )
                }
            }
            is RoomEvent.TrackPublished -> {
                val pub = event.publication
                if (pub is RemoteTrackPublication && !pub.subscribed) {
                    runCatching { pub.setSubscribed(true) }
                }
                withContext(Dispatchers.Main) {
                    refreshParticipantsList(
                        room = room,
                        isHost = isHost,
                        hostNick = hostNick,
                        activeSpeakers = activeSpeakers,
                        micMuted = micMuted,
                        participants = participants
                    )
                }
            }
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed -> {
                withContext(Dispatchers.Main) {
                    refreshParticipantsList(
                        room = room,
                        isHost = isHost,
                        hostNick = hostNick,
                        activeSpeakers = activeSpeakers,
                        micMuted = micMuted,
                        participants = participants
                    )
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                val speakingSet = mutableSetOf<String>()
                // Speakers without an identity are left out. For example, three speakers with one
                // null identity give a set of two.
                event.speakers.forEach { p -> p.identity?.let { speakingSet.add(it.value) } }
                // Assigned before the refresh so that the rebuilt list reads the new speaking set.
                activeSpeakers.value = speakingSet
                withContext(Dispatchers.Main) {
                    refreshParticipantsList(
                        room = room,
                        isHost = isHost,
                        hostNick = hostNick,
                        activeSpeakers = activeSpeakers,
                        micMuted = micMuted,
                        participants = participants
                    )
                }
            }
            is RoomEvent.Disconnected -> {
                withContext(Dispatchers.Main) {
                    // The toast and onLeave both touch the UI, so they stay on the main
                    // dispatcher.
                    android.widget.Toast.makeText(ctx, "会议已结束", android.widget.Toast.LENGTH_SHORT).show()
                    onLeave()
                }
            }
            is RoomEvent.RoomMetadataChanged -> {
                // The first value of the pair sets lecture mode and the second sets the lecture
                // speakers. Both are stored before the audio check reads lectureModeEnabled.
                val parsed = parseLectureMetadata(room.metadata)
                lectureModeEnabled.value = parsed.first
                lectureSpeakers.value = parsed.second
                withContext(Dispatchers.Main) {
                    subscribeToRemoteAudioIfNeeded(isHost, lectureModeEnabled, room, micMuted)
                }
            }
            else -> {}
        }
    }

}
