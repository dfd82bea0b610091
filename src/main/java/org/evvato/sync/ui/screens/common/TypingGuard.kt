package org.evvato.sync.ui.screens.common

import org.evvato.sync.data.model.Contact

/**
 * Decides whether the local user should broadcast a "typing" indicator
 * to the given peer on input change.
 */
object TypingGuard {
    /** @param peer the current peer; null => nothing to notify. */
    fun shouldSendTyping(peer: Contact?): Boolean = peer != null && peer.isOnline
}
