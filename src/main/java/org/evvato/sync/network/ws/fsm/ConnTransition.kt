package org.evvato.sync.network.ws.fsm

/** transition output. */
data class ConnTransition(val state: ConnState, val effects: List<ConnEffect> = emptyList())
