package org.evvato.sync.network.router

/**
 * DNS resolvers used by the detection layer.
 */
enum class DnsResolver { SYSTEM, DOH_CF, DOH_GOOGLE, DOH_QUAD9 }
