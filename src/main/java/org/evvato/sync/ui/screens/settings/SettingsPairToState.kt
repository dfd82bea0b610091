/*
 * Pairs two strings in order; withCredentials takes first as URL, second as username.
 */
package org.evvato.sync.ui.screens.settings

internal fun pairOf(u: String, p: String): Pair<String, String> = u to p
