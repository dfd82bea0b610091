package org.evvato.sync.crypto.keystore

/**
 * Encrypted storage could not be opened with any master key; recovery is left to the user
 * (StorageRecoveryActivity) instead of wiping the data.
 */
class StorageRecoveryDeferredException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** True when [t] or any of its causes is a [StorageRecoveryDeferredException]. */
fun isStorageRecoveryDeferred(t: Throwable): Boolean =
    generateSequence(t) { it.cause.takeIf { c -> c !== it } }.any { it is StorageRecoveryDeferredException }

@JvmName("isStorageRecoveryDeferredExt")
fun Throwable.isStorageRecoveryDeferred(): Boolean = isStorageRecoveryDeferred(this)
