package org.evvato.sync.crypto.keystore

import java.security.Security
import org.evvato.sync.stubs.AndroidKeyStoreProvider
import org.junit.rules.ExternalResource

/** Test host: installs a fresh in-memory "AndroidKeyStore" provider for each test. */
class AndroidKeyStoreRule : ExternalResource() {
    override fun before() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }

    override fun after() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
    }
}
