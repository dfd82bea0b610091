package org.evvato.sync.network.ws.fsm

/**
 * Cause de fermeture d'une connexion WebSocket.
 *
 * Chaque cause expose un `FailureReason` et indique si elle est terminale
 * (pas d'auto-reconnect).
 */
sealed interface CloseCause {
    /**
     * Le handshake d'authentification a dépassé son délai.
     */
    data object AuthTimeout : CloseCause

    /**
     * Le tunnel n'a pas été établi à temps (tunnel bloqué avant le handshake).
     */
    data object TunnelTimeout : CloseCause

    /**
     * Aucun pong reçu à temps après un PING.
     */
    data object PongTimeout : CloseCause

    /**
     * Transition réseau détectée (Wi-Fi↔cellulaire, disparition réseau).
     */
    data object NetworkChange : CloseCause

    /**
     * Changement de la configuration proxy.
     */
    data object ProxyChange : CloseCause

    /**
     * Reject terminal côté serveur sur le handshake, avec sa raison.
     * Terminal — pas d'auto-reconnect.
     */
    data class ServerRejectTerminal(val reason: String) : CloseCause

    /**
     * Le serveur a évincé la session actuelle, reprise par un autre device.
     * Terminal — pas d'auto-reconnect.
     */
    data object ServerKickSessionStolen : CloseCause

    /**
     * Échec transport portant directement son `FailureReason`. Non terminal.
     */
    data class TransportFailure(val reason: org.evvato.sync.network.ws.FailureReason) : CloseCause

    /** Fermeture normale. Terminal. */
    data object NormalClose : CloseCause

    /**
     * Retourne le `FailureReason` correspondant à la cause.
     *
     * Mapping :
     * - AuthTimeout → AuthTimeout
     * - TunnelTimeout → TunnelWedged
     * - PongTimeout / NetworkChange / ProxyChange → NetworkError
     * - ServerRejectTerminal / ServerKickSessionStolen → Unknown
     * - TransportFailure(reason) → reason (passthrough)
     * - NormalClose → Unknown
     */
    val failureReason: org.evvato.sync.network.ws.FailureReason
        get() = when (this) {
            is TransportFailure -> this.reason
            // The when has no else branch, so adding a new CloseCause subtype fails to compile
            // until it is mapped here. AuthTimeout keeps a reason of the same name and is not
            // terminal, so it remains eligible for auto-reconnect.
            AuthTimeout -> org.evvato.sync.network.ws.FailureReason.AuthTimeout
            // A tunnel timeout is reported as TunnelWedged rather than as a timeout reason, so
            // consumers of FailureReason see it as a wedged tunnel.
            TunnelTimeout -> org.evvato.sync.network.ws.FailureReason.TunnelWedged
            // These three causes collapse into NetworkError and stay non-terminal. Anything
            // reading only failureReason cannot tell them apart, so code that must distinguish
            // them has to inspect the CloseCause itself.
            PongTimeout, NetworkChange, ProxyChange -> org.evvato.sync.network.ws.FailureReason.NetworkError
            is ServerRejectTerminal, ServerKickSessionStolen, NormalClose ->
                org.evvato.sync.network.ws.FailureReason.Unknown
        }

    /**
     * True si la cause est terminale (pas d'auto-reconnect).
     */
    val isTerminal: Boolean
        get() = this is NormalClose || this is ServerRejectTerminal || this is ServerKickSessionStolen
}
