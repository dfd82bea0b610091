/*
 * Turns the six proxy settings from SettingsRepository into one ProxyConfig, published as a
 * StateFlow, and builds a java.net.Proxy from it on demand. A collector launched in init combines
 * the settings, drops repeats, stores each new config and raises a generation counter whenever it
 * differs from the stored one. Until the first emission arrives, config holds a disabled default
 * and proxy returns NO_PROXY.
 */
package org.evvato.sync.network

import android.util.Log
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.evvato.sync.core.resilientScope
import org.evvato.sync.data.repository.SettingsRepository

@Singleton
class ProxyProvider @Inject constructor(
    settingsRepository: SettingsRepository
) {
    private val scope = resilientScope(Dispatchers.IO, TAG)

    data class ProxyConfig(
        val enabled: Boolean,
        val type: String,
        val address: String,
        val port: String,
        val username: String = "",
        val password: String = ""
    ) {
        fun isValid(): Boolean {
            // Fails when disabled, when address or port is blank, when port is not a number, or
            // when it is outside 1..65535, so "0" and "70000" both fail.
            if (!enabled || address.isBlank() || port.isBlank()) return false
            val portInt = port.toIntOrNull() ?: return false
            return portInt in 1..65535
        }

        val hasAuth: Boolean
            get() = username.isNotBlank() && password.isNotBlank()

        fun toProxy(): Proxy {
            if (!isValid()) {
                return Proxy.NO_PROXY
            }
            // Matched case-insensitively, so the default "SOCKS5" maps to SOCKS; "https" also
            // gives an HTTP proxy, and any unknown type falls back to SOCKS.
            val proxyType = when (type.lowercase()) {
                "socks5" -> Proxy.Type.SOCKS
                "http" -> Proxy.Type.HTTP
                "https" -> Proxy.Type.HTTP
                else -> Proxy.Type.SOCKS
            }
            // port.toInt() cannot throw here because isValid already parsed it.
            val socketAddress = InetSocketAddress(address, port.toInt())
            return java.net.Proxy(proxyType, socketAddress)
        }
    }

    private val _config = MutableStateFlow(ProxyConfig(
        enabled = false,
        type = "SOCKS5",
        address = "",
        port = ""
    ))
    val config: StateFlow<ProxyConfig> = _config.asStateFlow()

    /**
     * Starts at 0 and rises by one for each distinct config stored.
     */
    private val _generation = MutableStateFlow(0L)
    val generation: StateFlow<Long> = _generation.asStateFlow()

    init {
        scope.launch {
            // Settings are combined as a group of four, packed into an array, plus a
            // username/password pair; the casts below depend on the array order enabled, type,
            // address, port.
            combine(
                combine(
                    settingsRepository.proxyEnabled,
                    settingsRepository.proxyType,
                    settingsRepository.proxyAddress,
                    settingsRepository.proxyPort
                ) { enabled, type, address, port ->
                    arrayOf(enabled, type, address, port)
                },
                combine(
                    settingsRepository.proxyUsername,
                    settingsRepository.proxyPassword
                ) { username, password -> username to password }
            ) { array, auth ->
                ProxyConfig(
                    enabled = array[0] as Boolean,
                    type = array[1] as String,
                    address = array[2] as String,
                    port = array[3] as String,
                    username = auth.first,
                    password = auth.second
                )
            }.distinctUntilChanged()
             .collect { newConfig ->
                 try {
                     val old = _config.value
                     _config.value = newConfig
                     // The first emission is compared with the disabled default, so settings equal
                     // to it leave generation at 0.
                     if (old != newConfig) {
                         _generation.value = _generation.value + 1
                         // Credentials are masked as "***@", and an invalid config logs as OFF.
                         Log.d(TAG, "Proxy config changed: ${if (newConfig.isValid()) "${newConfig.type}://${if (newConfig.hasAuth) "***@" else ""}${newConfig.address}:${newConfig.port}" else "OFF"}")
                     }
                 } catch (ce: CancellationException) { throw ce } catch (t: Throwable) { Log.e(TAG, "proxy config collect body threw — skipping this emission", t) }
             }
        }
    }

    /**
     * Rebuilt from the current config on each read, so every access returns a new Proxy.
     */
    val proxy: Proxy
        get() = _config.value.toProxy()

    companion object {
        private const val TAG = "ProxyProvider"
    }
}
