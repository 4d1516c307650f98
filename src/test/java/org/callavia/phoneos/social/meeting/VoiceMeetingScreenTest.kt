package org.callavia.phoneos.social.meeting

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceMeetingScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * A room that cannot be reached (no SFU on this machine's closed port) shows a plain message in
     * place of the grid and controls, and its back button leaves the meeting.
     */
    @Test
    fun unreachableRoomShowsErrorAndBackLeaves() {
        var left = 0
        compose.setContent {
            CallaViaTheme(false) {
                VoiceMeetingScreen(
                    roomId = "r-89", joinUrl = "ws://127.0.0.1:9", token = "t", isHost = false, hostNick = "Alice",
                    groupName = "Readers", pgoldUid = "pgold_89002", onLeave = { left++ }, onEndForAll = {},
                )
            }
        }
        compose.onNodeWithText("听 Alice 主持").assertExists()
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("返回") > 0 }
        compose.onNodeWithText("离开").assertDoesNotExist()
        compose.onNodeWithText("返回").performClick()
        assertEquals(1, left)
    }

    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
