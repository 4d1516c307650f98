package org.callavia.phoneos.testing

import android.app.Application
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.security.ExchangeRepositoryEntryPoint
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.exchange.security.FundPasswordVaultEntryPoint
import org.callavia.phoneos.social.IMAuthEntryPoint
import org.callavia.phoneos.social.OpenIMManager
import org.callavia.phoneos.social.OpenIMManagerEntryPoint
import org.callavia.phoneos.social.meeting.VoiceMeetingHttpEntryPoint
import org.callavia.phoneos.proai.cards.AiCardStore
import org.callavia.phoneos.ui.screen.IMAiCardStoreEntryPoint
import org.callavia.phoneos.ui.screen.IMChatHttpEntryPoint
import org.callavia.phoneos.ui.screen.RedPacketHttpEntryPoint
import okhttp3.OkHttpClient

/**
 * Test Application for code that looks up Hilt entry points (`EntryPointAccessors.fromApplication`),
 * while the app's generated component is not in the build. Hilt's `EntryPoints.get` asks the
 * application, as a [GeneratedComponentManager], for its component and casts that to the entry
 * point; the component here implements the entry points with the app's own classes, one instance
 * each per application, as the singleton component would hold them.
 * Use with `@Config(application = EntryPointTestApp::class)`.
 */
class EntryPointTestApp : Application(), GeneratedComponentManager<Any> {

    /** Set by a test that reaches the repository; it has to point at the test's own server (see ExchangeTestRig). */
    var exchangeRepository: ExchangeRepository? = null

    /** Set by a test that reaches the IM session (its client pointed at the test's own server). */
    var openIMManager: OpenIMManager? = null

    /** Set by a test whose code derives its client from the app's base client (pointed at the test's own server). */
    var baseHttpClient: OkHttpClient? = null

    /** Set by a test that shows AI cards in the IM chat. */
    var aiCardStore: AiCardStore? = null

    private val component = object : GeneratedComponent, FundPasswordVaultEntryPoint, ExchangeRepositoryEntryPoint,
        IMAuthEntryPoint, OpenIMManagerEntryPoint, VoiceMeetingHttpEntryPoint, RedPacketHttpEntryPoint,
        IMAiCardStoreEntryPoint, IMChatHttpEntryPoint {
        private val vault by lazy {
            SoftwareAndroidKeyStore.install()
            FundPasswordVault(this@EntryPointTestApp, KeyStoreManager())
        }

        override fun fundPasswordVault(): FundPasswordVault = vault

        override fun exchangeRepository(): ExchangeRepository =
            checkNotNull(exchangeRepository) { "the test set no ExchangeRepository on EntryPointTestApp" }

        override fun openIMManager(): OpenIMManager =
            checkNotNull(openIMManager) { "the test set no OpenIMManager on EntryPointTestApp" }

        override fun baseHttpClient(): OkHttpClient =
            checkNotNull(baseHttpClient) { "the test set no base OkHttpClient on EntryPointTestApp" }

        override fun aiCardStore(): AiCardStore = checkNotNull(aiCardStore) { "the test set no AiCardStore on EntryPointTestApp" }
    }

    override fun generatedComponent(): Any = component
}
