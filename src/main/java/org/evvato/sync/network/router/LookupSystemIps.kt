/*
 * Resolves cloudflare-dns.com via the system resolver, returning each address as text.
 */
package org.evvato.sync.network.router

import java.net.InetAddress

private fun lookupSystemIps(): List<String> =
    InetAddress.getAllByName("cloudflare-dns.com")
        .map { it.hostAddress }
