package org.callavia.phoneos.exchange.ui.components

/**
 * Playback state of a VideoCard.
 */
enum class VideoState {
    LOADING, READY, PLAYING, PAUSED, ERROR
}
