package org.evvato.sync.network.router

/**
 * Backend identifier.
 */
enum class BackendId { NL_1, SE_1, SG_1 }
