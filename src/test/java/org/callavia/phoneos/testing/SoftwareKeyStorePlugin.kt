package org.callavia.phoneos.testing

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Every test runs on CallaViaApp, whose graph opens the encrypted stores while the app is created:
 * Robolectric calls this before it creates the application, so the software AndroidKeyStore is
 * there whichever test class runs first.
 */
class SoftwareKeyStorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = SoftwareAndroidKeyStore.install()
}
