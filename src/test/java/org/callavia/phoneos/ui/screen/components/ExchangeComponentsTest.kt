/*
 * Checks the exchange UI building blocks one at a time: the currency sheet, the pill button, and
 * the alert and custom dialogs. Inputs that change during a test are mutableStateOf values read
 * inside setContent, so assigning them recomposes the component before the next finder runs. Each
 * callback appends to a list or bumps a counter, and the assertion compares the full record, so
 * extra or missing calls fail.
 */
package org.callavia.phoneos.ui.screen.components

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callavia.phoneos.testing.textColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExchangeComponentsTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun currencySheetListsCodesMarksTheSelectedAndReportsTaps() {
        val picked = mutableListOf<String>()
        compose.setContent {
            CurrencyBottomSheet(
                items = listOf("USD", "CNY", "EUR"),
                selected = "CNY",
                symbolOf = { if (it == "USD") "$" else "" },
                onSelect = { picked += it },
                onDismiss = {},
            )
        }

        compose.onNodeWithText("Select currency").assertExists()
        compose.onNodeWithText("$").assertExists()
        // Reads from the unmerged tree so that the colour comes from the code's own text node.
        val colour = { code: String -> compose.onNodeWithText(code, useUnmergedTree = true).textColor() }
        // Only the selected CNY gets another colour, and the two unselected codes match each
        // other.
        assertNotEquals(colour("USD"), colour("CNY"))
        assertEquals(colour("USD"), colour("EUR"))
        compose.onNodeWithText("EUR").performClick()
        assertEquals(listOf("EUR"), picked)
    }

    @Test
    fun pillCtaClicksOnlyWhileEnabledAndShowsNoLabelWhileLoading() {
        var clicks = 0
        var enabled by mutableStateOf(true)
        var loading by mutableStateOf(false)
        compose.setContent { PillCtaButton("Pay", onClick = { clicks++ }, enabled = enabled, loading = loading) }

        compose.onNodeWithText("Pay").performClick()
        enabled = false
        // The disabled button still receives the injected click, but onClick does not run, so the
        // count stays at 1.
        compose.onNodeWithText("Pay").assertIsNotEnabled().performClick()
        assertEquals(1, clicks)
        loading = true
        // While loading, the label text is gone from the tree.
        compose.onNodeWithText("Pay").assertDoesNotExist()
    }

    @Test
    fun alertDialogConfirmsAndCancelsThroughItsCallbacks() {
        val calls = mutableListOf<String>()
        // Held in state so that swapping the callback recomposes the dialog.
        var onCancel by mutableStateOf<(() -> Unit)?>(null)
        compose.setContent {
            ExchangeAlertDialog(
                onDismiss = { calls += "dismiss" },
                title = "Delete key?",
                text = "This cannot be undone",
                confirmText = "Delete",
                onConfirm = { calls += "confirm" },
                dismissText = "Keep",
                onDismissText = onCancel,
            )
        }

        compose.onNodeWithText("Delete key?").assertExists()
        compose.onNodeWithText("This cannot be undone").assertExists()
        compose.onNodeWithText("Delete").performClick()
        // This tap happens while onDismissText is null and is recorded as "dismiss", so the button
        // falls back to onDismiss; once onCancel is set, the same button calls it instead.
        compose.onNodeWithText("Keep").performClick()
        onCancel = { calls += "cancel" }
        compose.onNodeWithText("Keep").performClick()
        assertEquals(listOf("confirm", "dismiss", "cancel"), calls)
    }

    @Test
    fun customDialogShowsTitleSubtitleContentAndButtons() {
        var done = 0
        compose.setContent {
            ExchangeCustomDialog(
                onDismiss = {},
                title = "Limits",
                subtitle = "Per day",
                content = { Text("10 000 USDT") },
                buttons = { PillCtaButton("Done", onClick = { done++ }) },
            )
        }

        compose.onNodeWithText("Limits").assertExists()
        compose.onNodeWithText("Per day").assertExists()
        compose.onNodeWithText("10 000 USDT").assertExists()
        compose.onNodeWithText("Done").performClick()
        // The button passed through buttons runs its own onClick once for one tap.
        assertEquals(1, done)
    }
}
