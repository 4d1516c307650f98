package org.callavia.phoneos.exchange.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.model.CoinAddressBean
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.orangeCta

/**
 * 提币地址簿底部弹窗：加载中显示进度，列表为空显示提示，否则列出 [coin] 的已存地址。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WithdrawAddressBookSheet(
    coin: String,
    loading: Boolean,
    addresses: List<CoinAddressBean>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ex = CallaViaTheme.ex
    // skipPartiallyExpanded opens the sheet fully, with no half-height stop. The list is capped at
    // 480dp and scrolls past that.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ex.card,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .size(width = 40.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(androidx.compose.ui.graphics.Color(0xFFE1E1E1)),
            )
        },
    ) {
        // The coin symbol fills the title's format argument.
        Text(
            text = stringResource(R.string.withdraw_address_book_title, coin),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = ExchangeStyle.Spacing.md),
            color = CallaViaTheme.ex.textPrimary,
            fontSize = ExchangeStyle.Type.title,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Order matters: loading is checked first, so an empty or stale list is never shown as "no
        // addresses" while a fetch is still running. The empty check comes before the list so an
        // empty result shows the hint instead of a blank sheet.
        when {
            loading -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = orangeCta,
                    strokeWidth = 2.dp,
                )
            }
            addresses.isEmpty() -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.withdraw_address_book_empty),
                    color = CallaViaTheme.ex.textSecondary,
                    fontSize = ExchangeStyle.Type.bodySmall,
                )
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
            ) {
                // The id is the row key, so ids must be unique within the list; LazyColumn throws
                // on duplicate keys. Tapping a row passes only the address to onPick. The sheet
                // does not close itself, so the caller decides whether to dismiss it.
                items(addresses, key = { it.id }) { bean ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(bean.address) }
                            .padding(vertical = 12.dp),
                    ) {
                        Text(
                            text = bean.name,
                            color = CallaViaTheme.ex.textPrimary,
                            fontSize = ExchangeStyle.Type.body,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(2.dp))
                        // Long addresses are cut to one line to keep rows the same height. The
                        // full address still goes to onPick.
                        Text(
                            text = bean.address,
                            color = CallaViaTheme.ex.textSecondary,
                            fontSize = ExchangeStyle.Type.micro,
                            maxLines = 1,
                        )
                    }
                    // A divider follows every row, including the last.
                    HorizontalDivider(color = CallaViaTheme.ex.divider, thickness = 0.5.dp)
                }
            }
        }
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
