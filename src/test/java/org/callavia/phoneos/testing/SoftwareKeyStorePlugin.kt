package org.callavia.phoneos.testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Every test runs on CallaViaApp, whose graph opens the encrypted stores and builds its http clients while the app is
 * created: Robolectric calls this before it creates the application, so the software AndroidKeyStore is there, and the
 * clients trust the local https servers (HttpsTunnelServer), whichever test class runs first. A dispatch of Compose's
 * main dispatcher whose message Robolectric dropped between two tests runs (ComposeMainDispatcher).
 */
class SoftwareKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        SoftwareAndroidKeyStore.install()
        HttpsTunnelServer.trustLocalHosts()
        ComposeMainDispatcher.runDroppedDispatch()
    }
}
