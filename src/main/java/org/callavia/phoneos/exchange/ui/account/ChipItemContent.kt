/*
 * Renders one filter chip per lazy-list index for picking a chain on the withdraw screen. The item
 * at that index is cast to a chain name, and the chip shows as selected when the withdraw state
 * read through stateRef names the same chain. A click passes the name to the view model's
 * selectChain. The label reads that state again to choose its font weight.
 */
package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * Per-item content for the chain filter chips in a lazy list.
 */
class ChipItemContent(
    private val items: List<Any?>,
    private val viewModel: WithdrawViewModel,
    private val stateRef: State<*>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within items and the item must be a String, or this throws.
        val chainName = items[index] as String
        val selected = readWithdrawState(stateRef).selectedChain == chainName
        // Keyed on view model and chain name, so recompositions reuse one lambda while both stay
        // the same.
        val onClick = remember(viewModel, chainName) {
            { chainSelectAction(viewModel, chainName) }
        }
        val labelSlot = @Composable { chainLabel(chainName, stateRef) }
        val chipColors = FilterChipDefaults.filterChipColors(
            containerColor = CallaViaTheme.ex.chipBg,
            labelColor = CallaViaTheme.ex.textSecondary,
            selectedContainerColor = orangeCta.copy(alpha = 0.18f),
            selectedLabelColor = orangeCta,
        )
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = labelSlot,
            colors = chipColors,
        )
    }
}

/** The withdraw screen's state held by [stateRef]. */
private fun readWithdrawState(stateRef: State<*>): WithdrawUiState = stateRef.value as WithdrawUiState

private fun chainSelectAction(viewModel: WithdrawViewModel, chainName: String) = viewModel.selectChain(chainName)

/** The chip's label: the chain code, bold while it is the selected chain. */
@Composable
private fun chainLabel(chainName: String, stateRef: State<*>) {
    // The label slot runs this comparison again instead of taking selected from the chip.
    val selected = readWithdrawState(stateRef).selectedChain == chainName
    Text(chainName, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
}
