package org.evvato.sync.network.router

/**
 * Stateless bypass route selector: ranks tunnel methods for a network signature.
 * All ranking state lives in the caller.
 */
interface BypassSelector {
    /**
     * Ranks the caller-supplied [catalog] of available tunnel methods.
     */
    fun select(
        signature: Signature,
        networkSlot: String,
        lastGoodMethodId: String?,
        catalog: List<TunnelMethod>,
    ): RankedMethods
}
