/*
 * Turns horizontal drags into a swipe-to-confirm gesture over offset, track width and fired state
 * that the caller owns. Releasing at 85% of the travel or more snaps the thumb to the end and
 * calls onConfirmed; a shorter swipe snaps back to 0.
 */
package org.callavia.phoneos.ui.screen

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SwipeToConfirmHandler(
    private val enabled: Boolean,
    private val thumbSizePx: Float,
    private val onConfirmed: () -> Unit,
    private val trackWidthPx: MutableState<Float>,
    private val offsetPx: MutableState<Float>,
    private val fired: MutableState<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!enabled) return
        detectHorizontalDragGestures(
            onDragEnd = { onSwipeEnd() },
            onHorizontalDrag = { change, drag -> onSwipeDrag(change, drag) }
        )
    }

    private fun onSwipeEnd() {
        // Example: a 300 px track and a 60 px thumb give 240 px of travel and a 204 px threshold.
        val threshold = (trackWidthPx.value - thumbSizePx) * 0.85f
        // fired is never reset here, so once it is set, a later full swipe takes the else branch
        // and snaps back.
        if (offsetPx.value >= threshold && !fired.value) {
            fired.value = true
            offsetPx.value = trackWidthPx.value - thumbSizePx
            onConfirmed()
        } else {
            offsetPx.value = 0f
        }
    }
    private fun onSwipeDrag(
        change: PointerInputChange,
        drag: Float
    ) {
        // The offset is clamped to the travel, and to 0 when the track is narrower than the thumb.
        val maxOffset = (trackWidthPx.value - thumbSizePx).coerceAtLeast(0f)
        val newOffset = (offsetPx.value + drag).coerceIn(0f, maxOffset)
        offsetPx.value = newOffset
    }
}
