/*
 * Carries one relayed blob with its id and optional sending queue; equality and hashing compare
 * the byte array by content rather than by reference.
 */
package org.evvato.sync.network.relay

data class RelayItem(
    val blobId: String,
    val blob: ByteArray,
    val fromQueueId: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RelayItem) return false
        if (blobId != other.blobId) return false
        if (!blob.contentEquals(other.blob)) return false
        if (fromQueueId != other.fromQueueId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = blobId.hashCode()
        result = result * 31 + blob.contentHashCode()
        // A null queue id contributes zero to the hash.
        result = result * 31 + (fromQueueId?.hashCode() ?: 0)
        return result
    }
}
