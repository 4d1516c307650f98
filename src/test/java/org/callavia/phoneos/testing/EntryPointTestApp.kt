package org.callavia.phoneos.testing

import android.app.Application
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager
import org.callavia.phoneos.core.security.KeyStoreManager
import org.callavia.phoneos.exchange.repository.ExchangeRepository
import org.callavia.phoneos.exchange.security.ExchangeRepositoryEntryPoint
import org.callavia.phoneos.exchange.security.FundPasswordVault
import org.callavia.phoneos.exchange.security.FundPasswordVaultEntryPoint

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

    private val component = object : GeneratedComponent, FundPasswordVaultEntryPoint, ExchangeRepositoryEntryPoint {
        private val vault by lazy {
            SoftwareAndroidKeyStore.install()
            FundPasswordVault(this@EntryPointTestApp, KeyStoreManager())
        }

        override fun fundPasswordVault(): FundPasswordVault = vault

        override fun exchangeRepository(): ExchangeRepository =
            checkNotNull(exchangeRepository) { "the test set no ExchangeRepository on EntryPointTestApp" }
    }

    override fun generatedComponent(): Any = component
}
