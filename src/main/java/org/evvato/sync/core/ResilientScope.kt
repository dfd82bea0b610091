package org.evvato.sync.core

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.evvato.sync.crypto.keystore.isStorageRecoveryDeferred

/**
 * Storage-recovery errors are rethrown to the platform default handler, which normally ends the
 * process; every other error is logged and the scope keeps running.
 */
fun resilientHandler(tag: String): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, throwable ->
        if (isStorageRecoveryDeferred(throwable)) {
            // Not swallowed: hand back to the platform's default handler.
            Thread.getDefaultUncaughtExceptionHandler()
                ?.uncaughtException(Thread.currentThread(), throwable)
        } else {
            Log.e(tag, "uncaught in supervised scope '$tag' — swallowed to keep the process alive", throwable)
        }
    }

/**
 * Builds a coroutine scope where a single failed job is logged and
 * swallowed instead of cancelling the whole scope.
 */
fun resilientScope(dispatcher: CoroutineDispatcher, tag: String): CoroutineScope =
    CoroutineScope(dispatcher + SupervisorJob() + resilientHandler(tag))
