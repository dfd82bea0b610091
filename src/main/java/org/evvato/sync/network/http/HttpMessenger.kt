package org.evvato.sync.network.http

/**
 * Log tag for this file's messages; Android log tags should stay short, so keep this one brief if
 * renamed.
 */
private const val TAG = "HttpMessenger"
