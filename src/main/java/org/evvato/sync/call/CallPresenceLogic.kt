package org.evvato.sync.call

/** When an active call is given up because the peer went offline. */
object CallPresenceLogic {
    /** Grace for a peer that drops offline mid-call (a reconnect or network switch) before hanging up. */
    private const val OFFLINE_GRACE_MS = 30_000L

    fun shouldAutoHangup(offlineMs: Long): Boolean = offlineMs > OFFLINE_GRACE_MS
}
