package org.evvato.sync.network.router

/**
 * Client fingerprint classes.
 */
enum class Fingerprint { CHROME, FIREFOX, IOS, SAFARI, EDGE, RANDOMIZED }
