/*
 * Renders the chain chips built by ChipItemContent inside a LazyRow and checks that tapping one
 * sets the selected chain on WithdrawViewModel.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callavia.phoneos.exchange.ExchangeTestRig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChipItemContentTest {

    @get:Rule
    val compose = createComposeRule()

    private val rig = ExchangeTestRig()

    @After
    fun tearDown() = rig.shutdown()

    @Test
    fun tappedChainChipSelectsItsChainOnTheWithdrawViewModel() {
        val vm = WithdrawViewModel(rig.repository)
        compose.setContent {
            // Gets the chain names, the view model and its collected state; each row index is then
            // drawn by invoking the result inside the LazyRow item scope.
            val chips = ChipItemContent(listOf("BSC", "ETH"), vm, vm.state.collectAsState())
            LazyRow { items(2) { index -> with(chips) { invoke(index) } } }
        }
        compose.onNodeWithText("ETH").performClick()
        // The withdraw view model keeps its selected chain as a name, "ETH".
        assertEquals("ETH", vm.state.value.selectedChain)
    }
}
