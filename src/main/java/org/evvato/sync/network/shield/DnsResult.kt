package org.evvato.sync.network.shield

import kotlinx.serialization.Serializable

/**
 * Résultat d'une vérification DNS : usurpation détectée et liste des écarts.
 */
@Serializable
data class DnsResult(
    val spoofed: Boolean,
    val mismatches: List<DnsMismatch>
)
