package org.evvato.sync.network.http

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import org.evvato.sync.network.router.Detector
import org.evvato.sync.network.router.Signature

/**
 * Resolves the messaging transport ([MessagingTransport]) from the
 * configured [HttpTransportMode] plus the live detector reading and
 * exposes the result as a [StateFlow].
 *
 * Semantics:
 *  - [HttpTransportMode.OFF] → always [MessagingTransport.WS]
 *  - [HttpTransportMode.ON]  → always [MessagingTransport.HTTP]
 *  - [HttpTransportMode.AUTO]→ HTTP iff detector says freeze_detected
 */
@Singleton
class MessagingTransportPolicy(
    detector: Detector,
    private val mode: HttpTransportMode,
    scope: CoroutineScope,
) {
    /**
     * Injected path fixes the mode to the compile-time HTTP_TRANSPORT_MODE and owns its scope;
     * SupervisorJob keeps a failed child from cancelling the shared flow.
     */
    @Inject
    constructor(
        detector: Detector,
        @Named("tunnelSelector.ioDispatcher") ioDispatcher: CoroutineDispatcher,
    ) : this(
        detector = detector,
        mode = HTTP_TRANSPORT_MODE,
        scope = CoroutineScope(SupervisorJob() + ioDispatcher),
    )

    /** Current desired messaging transport. */
    val transport: StateFlow<MessagingTransport> =
        detector.signature.map { resolve(mode, it) }
            .stateIn(scope, SharingStarted.Eagerly, resolve(mode, detector.signature.value))

    /**
     * Pure and stateless, so it can be tested or called with any mode and signature without
     * building the policy.
     */
    companion object {
        /**
         * Resolve the concrete transport for a given mode and detector
         * signature.
         */
        fun resolve(mode: HttpTransportMode, signature: Signature): MessagingTransport =
            when (mode) {
                HttpTransportMode.OFF -> MessagingTransport.WS
                HttpTransportMode.ON -> MessagingTransport.HTTP
                // AUTO follows every signature update, so the transport flips back to WS as soon
                // as freezeDetected clears.
                HttpTransportMode.AUTO ->
                    if (signature.freezeDetected) MessagingTransport.HTTP
                    else MessagingTransport.WS
            }
    }
}
