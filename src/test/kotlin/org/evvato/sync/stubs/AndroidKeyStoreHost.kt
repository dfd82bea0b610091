package org.evvato.sync.stubs

import java.security.Security
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * The host's part of the Keystore stand-in: as Android installs its Keystore provider at process
 * start, this installs a fresh [AndroidKeyStoreProvider] before each Robolectric test creates the
 * application. Registered in META-INF/services.
 */
class AndroidKeyStoreHost : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
