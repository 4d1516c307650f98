/*
 * Renders a deposit page for one coin and network: it shows the deposit address with a copy
 * button, the minimum deposit, a QR image of the address that can be saved to the gallery, and an
 * optional list of recent deposits. DepositScreen asks DepositViewModel to load on entry and then
 * redraws from its state flow. Picks made in the two bottom sheets go back through selectCoin and
 * selectChain, and the new state flows down again. The QR bitmap is built on the device from the
 * address with ZXing and is cached until the address changes. Sheet visibility and the history
 * toggle are kept only in this composable, not in the view model.
 */
package org.callavia.phoneos.exchange.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.util.Locale
import org.callavia.phoneos.R
import org.callavia.phoneos.exchange.ui.binding.BindOldAccountBanner
import org.callavia.phoneos.ui.screen.components.PillCtaButton
import org.callavia.phoneos.ui.screen.components.copySensitive
import org.callavia.phoneos.ui.theme.ExchangeStyle
import org.callavia.phoneos.ui.theme.CallaViaTheme

// ── Fixed network definitions (chain id to code and full name) ──

val DEPOSIT_NETWORKS: List<Pair<Int, Pair<String, String>>> = listOf(
    8 to ("PRO" to "CallaVia"),
    5 to ("BSC" to "Binance Smart Chain"),
    2 to ("ETH" to "Ethereum"),
    3 to ("TRON" to "TRON"),
    4 to ("SOL" to "Solana")
)

// ── QR Code generation via ZXing ──

private fun generateQrBitmap(text: String, size: Int = 512): Bitmap? {
    // Any exception from encoding or bitmap creation gives null rather than a crash, and callers
    // treat null as "no QR". The screen only calls this with a non-empty address.
    return try {
        val writer = QRCodeWriter()
        // Both dimensions are requested as size, so the default gives a 512 by 512 matrix. The
        // screen then scales it down to 200.dp.
        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size)
        val w = bitMatrix.width
        val h = bitMatrix.height
        // RGB_565 has no alpha channel, which is enough for a two-colour code and uses two bytes
        // per pixel.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        for (x in 0 until w) {
            for (y in 0 until h) {
                // Set modules are painted black and all other modules white, so the quiet zone
                // that ZXing adds around the code comes out white.
                bmp.setPixel(x, y, if (bitMatrix.get(x, y)) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        bmp
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns true only when the platform reports a stored image. A failure, such as missing storage
 * access, comes back as false and is not thrown.
 */
private fun saveBitmapToGallery(context: Context, bitmap: Bitmap, title: String): Boolean {
    return try {
        // insertImage returns the new item's URI string, or null when the insert fails. That
        // result is turned into the Boolean below. The title comes from the caller, and the
        // description is always "Deposit QR".
        val mediaStore = MediaStore.Images.Media.insertImage(
            context.contentResolver, bitmap, title, "Deposit QR"
        )
        mediaStore != null
    } catch (e: Exception) {
        false
    }
}

/**
 * Entry point for the deposit page. coinName preselects a coin when given, and null leaves the
 * choice to the view model's load. onBack is called only from the back arrow in the top bar.
 */
@Composable
fun DepositScreen(
    coinName: String? = null,
    onBack: () -> Unit,
    viewModel: DepositViewModel = hiltViewModel()
) {
    // Every field read below comes from this snapshot, so any state the view model emits redraws
    // the whole page.
    val uiState by viewModel.state.collectAsState()
    val context = LocalContext.current

    // Keyed on coinName, so load runs once when the screen enters composition and again only if
    // the caller passes a different coin.
    LaunchedEffect(coinName) {
        viewModel.load(coinName)
    }

    // Keyed on the address string, so the pixel loop in generateQrBitmap runs only when the
    // address changes and not on every recomposition. An empty address skips encoding and leaves
    // the QR area blank.
    val qrBitmap = remember(uiState.depositAddress) {
        if (uiState.depositAddress.isNotEmpty()) generateQrBitmap(uiState.depositAddress) else null
    }

    // These flags use plain remember, so they reset to false when the composable leaves and
    // re-enters composition.
    val coinSheetOpen = remember { mutableStateOf(false) }
    val chainSheetOpen = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }

    // Null when the selected chain id is not among the current coin's chains. The network card
    // then shows two empty texts instead of failing.
    val curChain = uiState.currentChains.firstOrNull { it.chainId == uiState.selectedChain }

    Column(
        Modifier.fillMaxSize().background(CallaViaTheme.ex.bg).windowInsetsPadding(WindowInsets.systemBars)
    ) {
        // ── Top Bar ──
        Box(Modifier.fillMaxWidth().background(CallaViaTheme.ex.card).padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) {
            IconButton(onClick = onBack, Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = CallaViaTheme.ex.textPrimary)
            }
            Text(
                stringResource(R.string.deposit_title),
                color = CallaViaTheme.ex.textPrimary,
                fontSize = ExchangeStyle.Type.title,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center)
            )
            // Toggles the history list further down the page. The list still stays hidden while
            // the state's history is empty.
            IconButton(onClick = { showHistory.value = !showHistory.value }, Modifier.align(Alignment.CenterEnd)) {
                Icon(Icons.Filled.History, null, tint = CallaViaTheme.ex.textPrimary)
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = CallaViaTheme.ex.cardBorder)

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = ExchangeStyle.Spacing.pageHorizontal, vertical = ExchangeStyle.Spacing.md),
            verticalArrangement = Arrangement.spacedBy(ExchangeStyle.Spacing.md)
        ) {
            // ── Old Account Binding Banner ──
            BindOldAccountBanner()

            // ── Coin selector ──
            DepositFieldCard(stringResource(R.string.deposit_select_coin), onClick = { coinSheetOpen.value = true }) {
                CoinIcon(uiState.selectedIcon, uiState.selectedCoin, 28.dp)
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                Text(uiState.selectedCoin, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.KeyboardArrowDown, null, tint = CallaViaTheme.ex.textSecondary)
            }

            // ── Chain / Network selector ──
            DepositFieldCard(stringResource(R.string.deposit_network), onClick = { chainSheetOpen.value = true }) {
                // Shows the network code in bold next to its full name, for example "TRON"
                // followed by "TRON".
                Text(curChain?.code ?: "", color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(ExchangeStyle.Spacing.sm))
                Text(curChain?.fullName ?: "", color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.KeyboardArrowDown, null, tint = CallaViaTheme.ex.textSecondary)
            }

            // ── Deposit address card ──
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = CallaViaTheme.ex.card, border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder)) {
                Column {
                    Column(Modifier.padding(start = ExchangeStyle.Spacing.lg, end = ExchangeStyle.Spacing.lg, top = ExchangeStyle.Spacing.md)) {
                        Text(stringResource(R.string.deposit_address_section), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.bodySmall, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Order matters here: loading wins over an error, and an error wins
                            // over the address. A stale address is therefore hidden while a new
                            // one loads.
                            when {
                                uiState.isLoading -> {
                                    Text(stringResource(R.string.common_processing), color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption, modifier = Modifier.weight(1f))
                                }
                                uiState.error != null -> {
                                    Text(stringResource(R.string.deposit_load_failed_format, uiState.error ?: ""), color = CallaViaTheme.ex.red, fontSize = ExchangeStyle.Type.caption, modifier = Modifier.weight(1f))
                                }
                                else -> {
                                    Text(
                                        uiState.depositAddress,
                                        color = CallaViaTheme.ex.textPrimary,
                                        fontSize = ExchangeStyle.Type.caption,
                                        fontFamily = FontFamily.Monospace,
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                            }
                            // This check does not depend on the when above, so the copy button can
                            // appear next to the loading or error text whenever the state still
                            // holds an address.
                            if (uiState.depositAddress.isNotEmpty()) {
                                IconButton(onClick = {
                                    context.copySensitive("deposit_address", uiState.depositAddress)
                                    Toast.makeText(context, context.getString(R.string.deposit_address_copied), Toast.LENGTH_SHORT).show()
                                }) {
                                    Icon(Icons.Filled.ContentCopy, null, tint = CallaViaTheme.ex.orange, modifier = Modifier.size(18.dp))
                                }
                            }
                        }
                    }
                    // Minimum deposit
                    val minDeposit = uiState.currentMinDeposit
                    // Locale.ROOT forces a dot as the decimal point, so the trims below work in
                    // every locale. For example, 0.0015 becomes "0.00150000" and then "0.0015".
                    // 10.0 becomes "10.00000000", then "10.", then "10". Zero or negative values
                    // show "--".
                    val minText = if (minDeposit > 0.0) "%.8f".format(Locale.ROOT, minDeposit).trimEnd('0').trimEnd('.') else "--"
                    Row(
                        Modifier.fillMaxWidth().background(CallaViaTheme.ex.bg)
                            .padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.sm),
                        horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
                    ) {
                        Text(stringResource(R.string.deposit_min_format, minText, uiState.selectedCoin),
                            color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
                    }
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // ── QR Code ──
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The spinner takes the place of the QR while loading. When there is no bitmap,
                // because the address is empty or encoding failed, the box stays empty.
                if (uiState.isLoading) {
                    CircularProgressIndicator(Modifier.size(48.dp), color = CallaViaTheme.ex.orange)
                } else if (qrBitmap != null) {
                    Image(
                        bitmap = qrBitmap.asImageBitmap(),
                        contentDescription = "QR Code",
                        modifier = Modifier.size(200.dp)
                    )
                }
            }

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // ── Warning ──
            Text(
                stringResource(R.string.deposit_only_this_network_format, uiState.selectedCoin),
                color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(ExchangeStyle.Spacing.sm))

            // ── Save QR button ──
            PillCtaButton(stringResource(R.string.deposit_save_qr), onClick = {
                if (qrBitmap != null) {
                    // The title is built from the coin, for example "deposit_ETH", so repeated
                    // saves of one coin reuse the same title. The result only picks which toast
                    // text is shown.
                    val saved = saveBitmapToGallery(context, qrBitmap, "deposit_${uiState.selectedCoin}")
                    Toast.makeText(
                        context,
                        context.getString(if (saved) R.string.deposit_save_ok else R.string.deposit_save_fail),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }, enabled = qrBitmap != null, modifier = Modifier.fillMaxWidth())

            // ── Deposit History (toggled) ──
            if (showHistory.value && uiState.history.isNotEmpty()) {
                Spacer(Modifier.height(ExchangeStyle.Spacing.sm))
                Text(stringResource(R.string.deposit_history_title), color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.SemiBold)
                // Only the first ten records are shown, in the order the state gives them.
                uiState.history.take(10).forEach { record ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = CallaViaTheme.ex.card,
                        border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder)) {
                        Row(Modifier.fillMaxWidth().padding(ExchangeStyle.Spacing.md), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(record.coinName, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Medium)
                                // The address is cut to 16 characters and "..." is always
                                // appended, even to shorter addresses. A null address shows
                                // nothing.
                                Text(record.address?.take(16)?.let { "$it..." } ?: "",
                                    color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.micro, fontFamily = FontFamily.Monospace)
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                // The amount is printed with its default string form, with no
                                // fixed decimals like the minimum above.
                                Text("${record.amount}", color = CallaViaTheme.ex.green, fontSize = ExchangeStyle.Type.caption, fontWeight = FontWeight.Bold)
                                // Only status 6 shows the completed label in green. Every other
                                // value falls back to the processing label.
                                Text(
                                    stringResource(if (record.status == 6) R.string.common_completed else R.string.common_processing),
                                    color = if (record.status == 6) CallaViaTheme.ex.green else CallaViaTheme.ex.textSecondary,
                                    fontSize = ExchangeStyle.Type.micro
                                )
                            }
                        }
                    }
                }
            }

            // Adds space at the bottom of the scrolled content so the last item clears the screen
            // edge.
            Spacer(Modifier.height(ExchangeStyle.Spacing.xl))
        }
    }

    // ── Coin picker sheet ──
    if (coinSheetOpen.value) {
        // Dismissing the sheet by swipe or by tapping outside clears the flag, which removes the
        // sheet from composition.
        DepositPickerSheet(stringResource(R.string.deposit_select_coin), { coinSheetOpen.value = false }) {
            // Coin names are the lazy-list keys, so they must be unique within uiState.coins.
            // Compose rejects duplicate keys.
            items(uiState.coins, key = { it.coinName }) { coin ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // The view model keeps the chain when the new coin offers it, else takes the coin's first.
                        viewModel.selectCoin(coin.coinName, coin.icon)
                        // Closes the sheet right after the pick. The redraw that follows comes
                        // from the view model's next state.
                        coinSheetOpen.value = false
                    }.padding(horizontal = ExchangeStyle.Spacing.xl, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CoinIcon(coin.icon, coin.coinName, 32.dp)
                    Spacer(Modifier.width(ExchangeStyle.Spacing.md))
                    Column(Modifier.weight(1f)) {
                        Text(coin.coinName, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
                        // Lists every network the coin offers, for example "ETH / TRON". A coin
                        // with no chains gets no second line.
                        val networks = coin.chains.joinToString(" / ") { it.code }
                        if (networks.isNotEmpty()) {
                            Text(networks, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                        }
                    }
                    // The check mark follows the state's selected coin, not the row that was
                    // tapped, so it moves only after the view model updates.
                    if (coin.coinName == uiState.selectedCoin) {
                        Icon(Icons.Filled.Check, null, tint = CallaViaTheme.ex.orange, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }

    // ── Chain/Network picker sheet ──
    if (chainSheetOpen.value) {
        // Lists only the chains of the currently selected coin, so picking another coin first
        // changes what this sheet offers.
        DepositPickerSheet(stringResource(R.string.deposit_network), { chainSheetOpen.value = false }) {
            // Chain ids are the keys here, so each id may appear only once in currentChains.
            items(uiState.currentChains, key = { it.chainId }) { chain ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Only the id is sent. The address, QR and minimum deposit update through
                        // whatever new state the view model emits.
                        viewModel.selectChain(chain.chainId)
                        chainSheetOpen.value = false
                    }.padding(horizontal = ExchangeStyle.Spacing.xl, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(chain.code, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.body, fontWeight = FontWeight.Medium)
                        Text(chain.fullName, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.caption)
                    }
                    // Same rule as the coin sheet: the mark follows uiState.selectedChain.
                    if (chain.chainId == uiState.selectedChain) {
                        Icon(Icons.Filled.Check, null, tint = CallaViaTheme.ex.orange, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }
}

// ── Helper composables ──

@Composable
private fun CoinIcon(icon: String?, coin: String, size: Dp) {
    // A blank or null icon URL uses the lettered fallback, so a missing icon never leaves an empty
    // gap. Coil loads the remote image into a circle of the given size.
    if (!icon.isNullOrBlank()) {
        AsyncImage(
            model = icon,
            contentDescription = coin,
            modifier = Modifier.size(size).clip(CircleShape)
        )
    } else {
        // Fallback badge: an orange circle with the first letter of the coin in upper case. An
        // empty coin name shows an empty circle.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(CallaViaTheme.ex.orange),
            contentAlignment = Alignment.Center
        ) {
            Text(
                coin.take(1).uppercase(),
                color = Color.White,
                fontSize = ExchangeStyle.Type.caption,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Card with a small label above a row of caller content. Because the content has RowScope, callers
 * can use weight to push a trailing icon to the end.
 */
@Composable
private fun DepositFieldCard(label: String, onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // then() adds clickable only when onClick is given, so a card without a handler has no ripple
    // and no click semantics.
    Surface(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        shape = RoundedCornerShape(12.dp), color = CallaViaTheme.ex.card, border = BorderStroke(0.5.dp, CallaViaTheme.ex.cardBorder)
    ) {
        Column(Modifier.padding(horizontal = ExchangeStyle.Spacing.lg, vertical = ExchangeStyle.Spacing.md)) {
            Text(label, color = CallaViaTheme.ex.textSecondary, fontSize = ExchangeStyle.Type.captionSmall)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) { content() }
        }
    }
}

/**
 * Bottom sheet shared by both pickers. The caller owns the open flag and closes it in onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DepositPickerSheet(title: String, onDismiss: () -> Unit, items: LazyListScope.() -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully, without a half-open step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = CallaViaTheme.ex.card) {
        Text(title, color = CallaViaTheme.ex.textPrimary, fontSize = ExchangeStyle.Type.title, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(bottom = ExchangeStyle.Spacing.md))
        // The cap of 480.dp keeps long coin lists scrolling inside the sheet instead of stretching
        // it. The items lambda is the caller's LazyListScope content, passed through unchanged.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp), content = items)
        Spacer(Modifier.height(ExchangeStyle.Spacing.lg))
    }
}
