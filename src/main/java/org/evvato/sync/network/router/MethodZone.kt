package org.evvato.sync.network.router

/**
 * Three network profiles.
 */
enum class MethodZone { SIMPLE, MEDIUM, COMPLEX }
