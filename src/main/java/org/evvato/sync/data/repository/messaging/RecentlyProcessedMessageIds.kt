package org.evvato.sync.data.repository.messaging

/**
 * Insertion-ordered set of recently processed message ids used for deduplication.
 * Once more than 256 ids are held, the oldest one is dropped.
 */
internal class RecentlyProcessedMessageIds : LinkedHashSet<String>(300, 0.75f) {
    /**
     * The element is added before trimming, so the set can hold 257 ids for a moment. The first
     * element from the iterator is the oldest insertion, and it is the one dropped.
     */
    override fun add(element: String): Boolean {
        val added = super.add(element)
        if (size > 256) {
            val it = iterator()
            it.next()
            it.remove()
        }
        return added
    }
}
