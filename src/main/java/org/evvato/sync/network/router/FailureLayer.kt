package org.evvato.sync.network.router

/**
 * Layer at which a failure occurred.
 */
enum class FailureLayer { DNS, TCP, TLS, WS, SUSTAINED }
