/*
 * Runs app start-up and then builds the Compose screen tree. onCreate first sets up locale, theme,
 * face-unlock, onboarding and currency preferences. It then may start the node foreground service,
 * snapshots whether a wallet exists, requests missing permissions and processes any deeplink.
 * Finally it shows one of three screens: the language picker, onboarding, or the main navigation
 * with its gates. The wallet-lock and face-unlock gates sit outside that choice, so they are
 * composed on every screen. Deeplinks are logged and routed both here and in onNewIntent, but on
 * recreation onCreate does not route the import deeplink again.
 */
package org.callavia.phoneos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import org.callavia.phoneos.announcement.AnnouncementGate
import org.callavia.phoneos.blockchain.service.NodeForegroundService
import org.callavia.phoneos.core.Constants
import org.callavia.phoneos.core.CurrencyPreferences
import org.callavia.phoneos.core.LocaleHelper
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity
import org.callavia.phoneos.ui.navigation.AppNavigation
import org.callavia.phoneos.ui.screen.AppUpdateChecker
import org.callavia.phoneos.ui.screen.components.FaceUnlockPreferences
import org.callavia.phoneos.ui.screen.components.LanguageSelectScreen
import org.callavia.phoneos.ui.screen.onboarding.OnboardingPreferences
import org.callavia.phoneos.ui.screen.onboarding.OnboardingScreen
import org.callavia.phoneos.ui.theme.CallaViaTheme
import org.callavia.phoneos.ui.theme.ThemePreferences
import org.callavia.phoneos.ui.theme.rememberIsDarkTheme
import org.callavia.phoneos.wallet.WalletManager
import org.callavia.phoneos.wallet.lock.FaceUnlockGate
import org.callavia.phoneos.wallet.lock.WalletLockGate
import org.callavia.phoneos.wallet.lock.WalletLockState

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Only passed to FirstLaunchWalletGate, and only read after super.onCreate has run.
     */
    @Inject lateinit var exchangeRepo: ExchangeRepository

    @Inject lateinit var walletManager: WalletManager

    @Inject lateinit var walletLockState: WalletLockState

    // 运行时权限 — 麦克风 + 摄像头 + 通知.
    // 结果不在此处理, 拒绝不阻断启动.
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    /**
     * The preference stores are set up before super.onCreate and setContent, because the
     * composition below reads OnboardingPreferences.seen.value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        LocaleHelper.applySavedLocale(this)
        ThemePreferences.init(this)
        FaceUnlockPreferences.init(this)
        OnboardingPreferences.init(this)
        org.callavia.phoneos.core.CurrencyPreferences.init(this)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The node starts with the app when its auto start is on in Settings.
        if (savedInstanceState == null && getSharedPreferences(Constants.DATASTORE_NAME, MODE_PRIVATE).getBoolean(Constants.KEY_NODE_AUTO_START, false)) {
            // The start intent carries ACTION_START and Constants.RPC_URL. The savedInstanceState
            // check keeps a recreated activity from sending it again.
            startForegroundService(
                Intent(this, NodeForegroundService::class.java).setAction(NodeForegroundService.ACTION_START)
                    .putExtra(NodeForegroundService.EXTRA_RPC_URL, Constants.RPC_URL),
            )
        }
        // 在第一次 Compose 帧之前快照 hasWallet, 交给面容验证门闸.
        val initialHasWallet = walletManager.hasWallet()
        // Runs on every onCreate, but asks only for permissions not yet granted.
        requestRuntimePermissions()
        auditDeeplinkAttempt(intent)
        // A recreated activity keeps its old intent, so skipping here stops the confirm screen
        // from opening twice.
        if (savedInstanceState == null) handleShkdImportDeeplink(intent)
        // 用户未选过语言时显示语言选择
        val showLangSplash = !LocaleHelper.hasUserPickedLanguage(this)
        setContent {
            CallaViaTheme(darkTheme = rememberIsDarkTheme()) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = CallaViaTheme.colors.background,
                ) {
                    // showLangSplash is fixed for this activity instance. The onboarding flag, by
                    // contrast, is read inside composition. For example, a user who picked a
                    // language but never finished onboarding sees OnboardingScreen.
                    if (showLangSplash) {
                        LanguageSelectScreen()
                    } else if (!OnboardingPreferences.seen.value) {
                        // Here `this` is MainActivity, since none of the enclosing lambdas has a
                        // receiver.
                        OnboardingScreen { OnboardingPreferences.setSeen(this) }
                    } else {
                        AppNavigation()
                        AppUpdateChecker()
                        AnnouncementGate()
                        FirstLaunchWalletGate(walletManager, exchangeRepo)
                        WalletCorruptionRecoveryDialog(walletManager)
                        FirstRunOnboardLauncher(walletManager)
                    }
                    // 全局钱包锁门闸.
                    WalletLockGate(this@MainActivity, walletLockState)
                    // 面容验证门闸; 回调时提示用户重新导入助记词.
                    org.callavia.phoneos.wallet.lock.FaceUnlockGate(this@MainActivity, initialHasWallet) {
                        Toast.makeText(
                            this@MainActivity,
                            "请走「设置 → 我的 → 钱包 → 重新导入助记词」",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * onNewIntent — 对新 Intent 同样审计并处理 deeplink.
     */
    override fun onNewIntent(intent: Intent) {
        // Unlike onCreate, the import handler runs for every new intent, because there is no
        // savedInstanceState to check.
        super.onNewIntent(intent)
        auditDeeplinkAttempt(intent)
        handleShkdImportDeeplink(intent)
    }

    /**
     * 审计 deeplink 入口 — 带 data 的 Intent 都过这里.
     */
    private fun auditDeeplinkAttempt(intent: Intent?) {
        // Intents without data are ignored. This method only logs and never blocks a link.
        if (intent == null) return
        val data = intent.data ?: return
        
        // A failure while reading the referrer becomes "(unknown)". callingPackage is null unless
        // the activity was started for a result, which gives "(none)".
        val referrer = runCatching { this@MainActivity.referrer?.toString() }.getOrNull() ?: "(unknown)"
        val callingPkg = runCatching { callingPackage }.getOrNull() ?: "(none)"
        val scheme = data.scheme ?: ""
        val host = data.host ?: ""
        
        // 已知的 deeplink host
        val knownHosts = setOf("exchange", "addfriend", "joinGroup")
        
        // The match is exact and case-sensitive, and the scheme is not checked. So "Exchange" is
        // logged as an unknown host at warning level.
        if (host in knownHosts) {
            Log.i("MainActivity", "deeplink audit: scheme=$scheme host=$host referrer=$referrer callingPkg=$callingPkg")
        } else {
            Log.w("MainActivity", "deeplink unknown host: scheme=$scheme host=$host referrer=$referrer callingPkg=$callingPkg")
        }
    }

    /**
     * handle probe://exchange/wallet/shkd?token=...&from=... Deeplink.
     */
    private fun handleShkdImportDeeplink(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        if (data.scheme != "probe" || data.host != "exchange") return
        if (data.path != "/wallet/shkd") return
        val token = data.getQueryParameter("token") ?: return
        // A failed launch is logged instead of crashing the activity.
        runCatching {
            val launch = Intent(this, org.callavia.phoneos.exchange.ui.ShkdImportConfirmActivity::class.java)
            launch.putExtra("exchange_token", token)
            launch.putExtra("from", data.getQueryParameter("from") ?: "")
            startActivity(launch)
        }.onFailure { e ->
            android.util.Log.e("MainActivity", "shkd deeplink launch fail", e)
        }
    }

    /**
     * 申请尚未授予的权限：麦克风 + 摄像头 + 通知.
     */
    private fun requestRuntimePermissions() {
        // Collects only permissions that are not yet granted. For example, with the microphone
        // already allowed on Android 12, only CAMERA is added.
        val needed = buildList {
            // 麦克风
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.RECORD_AUDIO)
            // 摄像头
            if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) add(Manifest.permission.CAMERA)
            // 通知 — Android 13+ (TIRAMISU) 才有 POST_NOTIFICATIONS 运行时权限.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // An empty list sends no request. Results are not handled, so a denial has no effect here.
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }
}
