/*
 * Composes the node widgets and checks their visible text, their click handling and the PoB
 * gauge's colour steps. State changes are made through mutableStateOf, and each finder call waits
 * for the resulting recomposition.
 */
package org.callavia.phoneos.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.testing.textColor
import org.callavia.phoneos.ui.theme.error
import org.callavia.phoneos.ui.theme.primary
import org.callavia.phoneos.ui.theme.secondary
import org.callavia.phoneos.ui.theme.warning
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeWidgetsTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun toggleLabelFollowsTheStateAndTapsAreIgnoredWhileConnecting() {
        // Snapshot state written from the test thread recomposes the toggle, so its label and
        // content description follow these flags.
        var running by mutableStateOf(false)
        var connecting by mutableStateOf(false)
        var taps = 0
        compose.setContent { NodeToggleButton(isRunning = running, isConnecting = connecting, onClick = { taps++ }) }

        compose.onNodeWithText("Start node").assertExists()
        // Not running, so the button is found by its "Start node" description; this is the first
        // tap.
        compose.onNodeWithContentDescription("Start node").performClick()
        running = true
        compose.onNodeWithText("Node Active").assertExists()
        compose.onNodeWithText("Connected to Rydberg Testnet").assertExists()
        // Running now, so the description is "Stop node"; this is the second tap.
        compose.onNodeWithContentDescription("Stop node").performClick()
        assertEquals(2, taps)

        // Connecting while running swaps the label to "Connecting…" and hides the network line.
        connecting = true
        compose.onNodeWithText("Connecting…").assertExists()
        compose.onNodeWithText("Connected to Rydberg Testnet").assertDoesNotExist()
        // The click on the disabled button does not reach onClick, so taps stays at 2.
        compose.onNodeWithContentDescription("Stop node").assertIsNotEnabled().performClick()
        assertEquals(2, taps)
    }

    @Test
    fun cardsAndRowsShowTheirTexts() {
        compose.setContent {
            Column {
                StatusCard(title = "Peers", value = "12", subtitle = "online")
                StatusCardWithProgress(title = "Sync", value = "80%", progress = 0.8f, progressLabel = "Syncing")
                InfoRow(label = "Height", value = "1024")
            }
        }

        listOf("Peers", "12", "online", "Sync", "80%", "Syncing", "Height", "1024").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun gaugeColourStepsAtItsThresholds() {
        // Each threshold (90, 50, 25) is paired with a score just below it, to find which side it
        // falls on.
        val scores = listOf(90.0, 89.9, 50.0, 49.9, 25.0, 24.9)
        compose.setContent { Column { scores.forEach { PoBGauge(score = it, size = 40.dp, tier = "t$it") } } }

        // Traced: 90 → primary, 89.9 → secondary, 50 → warning, 49.9 and 25 → Color(0xFFFF8800),
        // 24.9 → error, so each threshold belongs to the higher band.
        val expected = listOf(primary, secondary, warning, Color(0xFFFF8800), Color(0xFFFF8800), error)
        // Each gauge is found by its unique tier text, such as "t90.0", and its colour is read
        // from the laid-out text style.
        assertEquals(expected, scores.map { compose.onNodeWithText("t$it").textColor() })
        // The gauge shows the score 89.9 as the text "89.9".
        compose.onNodeWithText("89.9").assertExists()
    }
}
