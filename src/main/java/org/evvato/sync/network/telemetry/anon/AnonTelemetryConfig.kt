package org.evvato.sync.network.telemetry.anon

import java.util.Base64

/**
 * Recipient of the sealed telemetry records: the owner's 32-byte X25519 public key, given in
 * base64 by the system property `sync.telemetry.ownerPubkey`. There is no built-in key.
 */
object AnonTelemetryConfig {
    fun ownerPubkey(): ByteArray {
        val value = System.getProperty("sync.telemetry.ownerPubkey")
            ?: error("sync.telemetry.ownerPubkey is not set")
        return Base64.getDecoder().decode(value.trim())
    }
}
