/*
 * Carries four per-profile boolean flags and a free-form classification string.
 */
package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys, so renaming one changes the format.
 */
@Serializable
data class TlsFingerprintResult(
    val chrome_ok: Boolean,
    val firefox_ok: Boolean,
    val ios_ok: Boolean,
    val no_fp_ok: Boolean,
    val classification: String
)
