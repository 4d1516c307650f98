/*
 * Tracks one touch gesture on a chart and, once it counts as a long press, writes the touched
 * candle index and finger y into shared Compose state. It waits for the first down, then loops
 * over pointer events until release. Each event is checked against the long-press rule and, once
 * that rule has been met, updates the crosshair. On release it clears the state it set, so it
 * handles exactly one gesture per call.
 */
package org.callavia.phoneos.exchange.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import org.callavia.phoneos.exchange.model.KlineData

internal suspend fun AwaitPointerEventScope.awaitCrosshairGesture(
    density: Density,
    displayKlines: List<KlineData>,
    isLongPressing: MutableState<Boolean>,
    crosshairIndex: MutableIntState,
    crosshairY: MutableFloatState,
    yAxisWidth: Dp,
    visibleCount: MutableIntState
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startTime = System.currentTimeMillis()
    val startPos = down.position
    var longPressed = false

    fun updateCrosshair(pointer: PointerInputChange) {
        val yAxisWidthPx = with(density) { yAxisWidth.toPx() }
        val chartAreaWidth = size.width.toFloat() - yAxisWidthPx
        // Candle width is the area left of the y axis divided by visibleCount: a 400 px width
        // minus a 40 px axis over 60 candles gives 6 px.
        val candleWidth = chartAreaWidth / visibleCount.intValue
        if (displayKlines.isEmpty()) return
        // With 6 px candles, x = 100 px gives index 16; indices clamp to the range of
        // displayKlines.
        val idx = (pointer.position.x / candleWidth).toInt().coerceIn(0, displayKlines.size - 1)
        crosshairIndex.intValue = idx
        crosshairY.floatValue = pointer.position.y
        // Consuming marks the change handled for other pointer handlers in the chain.
        pointer.consume()
    }

    while (true) {
        val event = awaitPointerEvent()
        // An event with no changes ends the gesture without resetting any state.
        val pointer = event.changes.firstOrNull() ?: break
        if (pointer.pressed) {
            val duration = System.currentTimeMillis() - startTime
            val movement = (pointer.position - startPos).getDistance()

            // Long press: held for over 300 ms without moving 50 px from the first touch
            if (duration > 300 && movement < 50f) {
                // longPressed never goes back to false within a call, so later movement beyond 50
                // px keeps moving the crosshair.
                longPressed = true
                isLongPressing.value = true
            }

            if (longPressed) {
                updateCrosshair(pointer)
            }
        } else {
            // State is reset only if a long press happened, setting index and y back to -1.
            if (longPressed) {
                isLongPressing.value = false
                crosshairIndex.intValue = -1
                crosshairY.floatValue = -1f
            }
            break
        }
    }
}
