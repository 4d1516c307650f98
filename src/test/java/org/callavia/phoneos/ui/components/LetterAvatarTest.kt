/*
 * Composes five avatars in one column: a padded name, a blank group name, a null group name, a
 * null name and a name with an extreme hash code. It then checks that each expected label reaches
 * the semantics tree.
 */
package org.callavia.phoneos.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LetterAvatarTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun showsTheInitialOrAPlaceholderForBlankNames() {
        compose.setContent {
            Column {
                LetterAvatar(name = "  zoe ")
                LetterAvatar(name = " ", isGroup = true)
                GroupAvatar(groupName = null)
                LetterAvatar(name = null)
                // A name whose hash code is Int.MIN_VALUE still picks a colour.
                LetterAvatar(name = "polygenelubricants")
            }
        }

        // The padded name is trimmed, and its first letter keeps its lower case. The "p" shows
        // that the last avatar rendered at all.
        compose.onNodeWithText("z").assertExists()
        compose.onNodeWithText("?").assertExists()
        compose.onNodeWithText("群").assertExists()
        compose.onNodeWithText("p").assertExists()
    }
}
