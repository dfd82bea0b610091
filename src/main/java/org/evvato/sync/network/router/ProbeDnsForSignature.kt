/*
 * Exposes the DNS-poisoning probe for signature production by plain delegation.
 */
package org.evvato.sync.network.router

suspend fun DetectorImpl.probeDnsForSignature(): DetectorImpl.ProbeResult = probeDnsPoisoning()
