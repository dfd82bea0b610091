/*
 * Packs a value and four proxy settings into one untyped array, boxing the proxy flag as a
 * Boolean.
 */
package org.evvato.sync.ui.screens.settings

class ProxyValues {
    suspend fun gather(
        value: String?,
        proxyOn: Boolean,
        proxyType: String?,
        proxyAddr: String?,
        proxyPort: String?
    ): Array<Any?> {
        return arrayOf<Any?>(
            value,
            java.lang.Boolean.valueOf(proxyOn),
            proxyType,
            proxyAddr,
            proxyPort
        )
    }
}
