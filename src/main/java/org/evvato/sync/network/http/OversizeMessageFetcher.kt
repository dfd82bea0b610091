package org.evvato.sync.network.http

/**
 * Log tag for this file's messages, kept separate from the messenger's tag so their output can be
 * filtered apart.
 */
private const val TAG = "OversizeFetcher"
