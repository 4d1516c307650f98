/*
 * Hosts a dApp page in an Android WebView inside a Compose screen and routes traffic in both
 * directions between the page and DAppViewModel. Page events flow from DAppWebViewClient and
 * DAppWebChromeClient into the view model, which folds them into uiState. The screen reads that
 * state to draw the title, domain, lock icon, progress bar and any pending approval dialog. In the
 * other direction, the view model emits JavaScript and URLs on jsCommands and navCommands, and the
 * screen applies them to the WebView held in webViewRef. Each approval dialog hands the user's
 * choice back to the matching approve or reject method on the view model.
 */
package org.callavia.phoneos.dapp.ui

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import java.util.Locale
import org.callavia.phoneos.BuildConfig
import org.callavia.phoneos.R
import org.callavia.phoneos.dapp.ConnectionRequest
import org.callavia.phoneos.dapp.DAppViewModel
import org.callavia.phoneos.dapp.SignRequest
import org.callavia.phoneos.dapp.TransactionRequest
import org.callavia.phoneos.dapp.web3.Web3InjectScript
import org.callavia.phoneos.dapp.web3.Web3JsInterface
import org.callavia.phoneos.ui.theme.CallaViaTheme

@Composable
fun DAppWebViewScreen(
    initialUrl: String,
    initialTitle: String,
    onBack: () -> Unit,
    viewModel: DAppViewModel = hiltViewModel(),
) {
    // Reading uiState through collectAsState recomposes the screen on each emission, so the
    // header, progress bar and dialogs below follow the latest state.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // WebView reference used for back, reload and command handling.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // Navigate to the initial URL if nothing is loaded yet.
    LaunchedEffect(Unit) {
        // This runs once when the screen enters composition. Checking currentUrl keeps a view
        // model that already has a page from being sent back to initialUrl. The WebView factory
        // below also loads initialUrl itself, independent of this check.
        if (state.currentUrl.isEmpty()) {
            viewModel.navigateTo(initialUrl)
        }
    }

    // Collect JS commands emitted by the viewmodel and inject into WebView.
    LaunchedEffect(Unit) {
        // collect never returns, so this effect lives as long as the screen does. A script emitted
        // while webViewRef is still null is not evaluated, and evaluateJavascript gets no result
        // callback.
        viewModel.jsCommands.collect { js ->
            webViewRef.value?.evaluateJavascript(js, null)
        }
    }

    // Collect navigation commands.
    LaunchedEffect(Unit) {
        // Each emitted string goes to loadUrl unchanged. As with the JS commands, it is skipped
        // while no WebView is attached.
        viewModel.navCommands.collect { nav ->
            webViewRef.value?.loadUrl(nav)
        }
    }

    // Back-button handling.
    val canGoBack = webViewRef.value?.canGoBack() ?: false
    // canGoBack is read from the WebView during composition rather than from uiState. While it is
    // false, the system back press goes to the enclosing screen. While it is true, back steps
    // through the page history instead of leaving.
    BackHandler(enabled = canGoBack) { webViewRef.value?.goBack() }

    // The header and progress bar take their natural height, and the WebView box gets the
    // remaining space through weight(1f).
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CallaViaTheme.ex.card),
    ) {
        // ── Browser chrome: back button + URL bar + reload ───────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button leaves the dApp screen at once through onBack. The system back button,
            // by contrast, walks the page history first.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CallaViaTheme.ex.card)
                    .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
                    .clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.textPrimary,
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the address pill take whatever width the two 36 dp buttons and the
            // spacers leave.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(CallaViaTheme.ex.card)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Lock and colour follow state.securityInfo alone.
                Icon(
                    if (state.securityInfo) Icons.Filled.Lock else Icons.Filled.LockOpen,
                    contentDescription = null,
                    tint = if (state.securityInfo) CallaViaTheme.ex.green else CallaViaTheme.ex.red,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(6.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // Falls back to initialTitle while the page has reported no title or a blank
                    // one. onReceivedTitle turns a null title into an empty string, so that case
                    // falls back too.
                    Text(
                        text = state.pageTitle.ifBlank { initialTitle },
                        color = CallaViaTheme.ex.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        text = domainOf(state.currentUrl.ifBlank { initialUrl }),
                        color = CallaViaTheme.ex.textTertiary,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // Reload acts directly on the WebView, so it does nothing before the factory has
            // stored the view.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CallaViaTheme.ex.card)
                    .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
                    .clickable { webViewRef.value?.reload() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = null,
                    tint = CallaViaTheme.ex.textPrimary,
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // ── Loading progress bar ─────────────────────────────────────────
        if (state.loadingProgress in 1..99) {
            // The bar appears only for progress 1 to 99, so it is hidden both before loading
            // starts and at 100. A value of 45 fills 0.45f of the bar's width.
            LinearProgressIndicator(
                progress = state.loadingProgress / 100f,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = CallaViaTheme.ex.orange,
                trackColor = CallaViaTheme.ex.divider,
            )
        }

        // ── WebView itself ───────────────────────────────────────────────
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The factory builds and configures the WebView once. update runs after it and on
            // later recompositions, keeping webViewRef pointed at the live view.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // MATCH_PARENT lets the view fill the Box whose size comes from
                        // weight(1f).
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )

                        settings.apply {
                            // dApps need JavaScript and DOM storage.
                            javaScriptEnabled = true
                            domStorageEnabled = true

                            // Harden: no file/content access, no universal access.
                            allowFileAccess = false
                            allowContentAccess = false
                            @Suppress("DEPRECATION")
                            allowFileAccessFromFileURLs = false
                            @Suppress("DEPRECATION")
                            allowUniversalAccessFromFileURLs = false

                            // Pages loaded over https cannot pull in http subresources.
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            mediaPlaybackRequiresUserGesture = true
                            // Together with setSupportMultipleWindows(false), window.open and
                            // target=_blank links create no new windows; such links load in this
                            // same WebView.
                            javaScriptCanOpenWindowsAutomatically = false
                            setSupportMultipleWindows(false)
                            cacheMode = WebSettings.LOAD_DEFAULT
                            // Appends a product token to the platform's default agent so sites can
                            // recognise this browser. It runs in the factory, so each new WebView
                            // gets the token once.
                            userAgentString = userAgentString + " ProbePhone/4.15.0"

                            // Disable geolocation and other invasive APIs by default.
                            databaseEnabled = false
                            setGeolocationEnabled(false)
                            @Suppress("DEPRECATION")
                            savePassword = false
                            @Suppress("DEPRECATION")
                            saveFormData = false

                            // Safe Browsing.
                            safeBrowsingEnabled = true
                        }

                        // Release builds turn off remote WebView debugging.
                        if (!BuildConfig.DEBUG) {
                            // Debug builds leave the setting untouched. This static call applies
                            // to every WebView in the process, not only this one.
                            WebView.setWebContentsDebuggingEnabled(false)
                        }

                        // Inject the Web3 bridge.
                        addJavascriptInterface(Web3JsInterface(viewModel), "ProbePhoneBridge")
                        // Both clients are attached before loadUrl below, so the first page's
                        // start, progress and title events already reach the view model.
                        webViewClient = DAppWebViewClient(viewModel)
                        webChromeClient = DAppWebChromeClient(viewModel)

                        // Loads initialUrl directly, so the first page starts loading without
                        // waiting for any navCommands.
                        loadUrl(initialUrl)
                        // The reference is stored only after configuration and the first load, so
                        // the commands collected above reach a fully set-up view.
                        webViewRef.value = this
                    }
                },
                update = { view -> webViewRef.value = view },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }

    // ── Modal dialogs ────────────────────────────────────────────────────
    state.pendingConnectionRequest?.let { req ->
        ConnectionDialog(req, onApprove = viewModel::approveConnection, onReject = viewModel::rejectConnection)
    }
    // Each non-null pending request shows its own dialog. Dialog opens a separate window, so these
    // draw above the browser even though they come after the Column.
    state.pendingTransactionRequest?.let { req ->
        TransactionDialog(req, onApprove = viewModel::approveTransaction, onReject = viewModel::rejectTransaction)
    }
    state.pendingSignRequest?.let { req ->
        SignDialog(req, onApprove = viewModel::approveSign, onReject = viewModel::rejectSign)
    }
}

/**
 * Whether the URL uses a scheme the dApp browser may load.
 */
private fun isAllowedScheme(url: String): Boolean {
    val lower = url.lowercase(Locale.ROOT)
    return lower.startsWith("https://") ||
        lower.startsWith("http://") && domainOf(lower) in setOf("localhost", "127.0.0.1") ||
        lower.startsWith("wc:") ||
        lower.startsWith("about:blank")
}

/**
 * Feeds page loads to the view model, injects the EIP-1193 provider as each page starts, and blocks
 * navigation to schemes the browser may not load.
 */
private class DAppWebViewClient(private val vm: DAppViewModel) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The view model learns the new URL before the provider script is evaluated.
        vm.onPageStarted(url)
        // The provider script is built and evaluated again at every page start, because each
        // navigation gives the page a fresh JavaScript context. No callback reads the result.
        view.evaluateJavascript(Web3InjectScript.build(), null)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Back and forward availability is read when the load finishes, once the navigation is in
        // the history.
        vm.onPageFinished(url, view.canGoBack(), view.canGoForward())
    }

    /**
     * Returning true cancels the navigation in the WebView, and false lets it proceed. So only
     * URLs that pass isAllowedScheme are followed, and blocked ones are not handed to any other
     * app here.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        !isAllowedScheme(request.url.toString())
}

/**
 * Feeds load progress and page titles to the view model.
 */
private class DAppWebChromeClient(private val vm: DAppViewModel) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // newProgress runs from 0 to 100 and is passed on unchanged; the screen hides the bar
        // outside 1..99.
        vm.onProgressChanged(newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // A null title becomes an empty string, which the header then replaces with initialTitle.
        vm.onTitleChanged(title ?: "")
    }
}

/**
 * Simple domain extractor from a URL — just hostname. Used for the URL bar.
 */
private fun domainOf(url: String): String = try {
    // host is null for opaque URIs such as wc: or about:blank and for URLs without an authority.
    // URI throws on malformed input, such as a URL containing a space. Both cases yield an empty
    // string, so the header never fails on a bad URL.
    java.net.URI(url).host ?: ""
} catch (e: Exception) { "" }

/**
 * Asks the user to connect the wallet to req.domain and shows the account address in short form,
 * for example 0x1234…abcd.
 */
@Composable
private fun ConnectionDialog(
    req: ConnectionRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) = DAppActionDialog(
    title = stringResource(R.string.dapp_connect_wallet_title),
    subtitle = stringResource(R.string.dapp_connect_wallet_subtitle_fmt, req.domain),
    body = req.address.shortAddress(),
    approveLabel = stringResource(R.string.dapp_approve_connect),
    onApprove = onApprove,
    onReject = onReject,
)

/**
 * The body format receives the display value, the shortened recipient and the gas estimate, in
 * that order. Approve and reject go to the transaction methods.
 */
@Composable
private fun TransactionDialog(
    req: TransactionRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) = DAppActionDialog(
    title = stringResource(R.string.dapp_confirm_action),
    subtitle = stringResource(R.string.dapp_tx_subtitle_fmt, req.domain),
    body = stringResource(
        R.string.dapp_tx_body_fmt,
        req.displayValue,
        req.to.shortAddress(),
        req.estimatedGas,
    ),
    approveLabel = stringResource(R.string.dapp_approve_send),
    onApprove = onApprove,
    onReject = onReject,
)

/**
 * Only the first 500 characters of the message are shown, so a long payload cannot stretch the
 * dialog without limit.
 */
@Composable
private fun SignDialog(
    req: SignRequest,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) = DAppActionDialog(
    title = stringResource(R.string.dapp_sign_title),
    subtitle = stringResource(R.string.dapp_sign_subtitle_fmt, req.domain),
    body = req.message.take(500),
    approveLabel = stringResource(R.string.dapp_approve_sign),
    onApprove = onApprove,
    onReject = onReject,
)

/**
 * Shared layout for all three request dialogs. Every way out except the approve button ends in
 * onReject.
 */
@Composable
private fun DAppActionDialog(
    title: String,
    subtitle: String,
    body: String,
    approveLabel: String,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    // A back press dismisses the dialog and so rejects the request. A tap outside is ignored, so a
    // stray touch cannot close it.
    Dialog(
        onDismissRequest = onReject,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(CallaViaTheme.ex.card)
                .padding(20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // The close icon is a third path to onReject, alongside Cancel and back press.
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(CallaViaTheme.ex.card)
                        .clickable { onReject() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = null,
                        tint = CallaViaTheme.ex.textSecondary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                subtitle,
                color = CallaViaTheme.ex.textSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(CallaViaTheme.ex.card)
                    .border(1.dp, CallaViaTheme.ex.cardBorder, RoundedCornerShape(12.dp))
                    .padding(14.dp),
            ) {
                // Monospace keeps the characters of addresses and hex values aligned, which makes
                // them easier to compare.
                Text(
                    body,
                    color = CallaViaTheme.ex.textPrimary,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Both buttons take weight(1f), so Cancel and approve split the row evenly around
                // the 10 dp gap.
                OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.dapp_cancel))
                }
                Button(
                    onClick = onApprove,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CallaViaTheme.ex.orange,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(approveLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * A string longer than 12 characters keeps its first 6 and last 4 characters around an ellipsis,
 * so a 42-character address such as 0x1234…cdef shrinks to 11 characters. A string of 12 or fewer
 * characters is returned unchanged.
 */
private fun String.shortAddress(): String =
    if (this.length > 12) "${this.take(6)}…${this.takeLast(4)}" else this
