package org.evvato.sync.data.repository.messaging

// Runs the sync steps one after another, in this order.
internal suspend fun MessagePipelineImpl.runStartupSync() {
    // An exception thrown by any step skips every step after it.
    syncContacts()
    syncGroups()
    broadcastOwnAvatar()
    fetchPending()
    retrySendFailed()
    exchangeQueueIds()
    contactRepository.syncAllContactProfiles()
}
