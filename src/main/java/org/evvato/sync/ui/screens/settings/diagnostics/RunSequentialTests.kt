package org.evvato.sync.ui.screens.settings.diagnostics

import java.util.concurrent.CancellationException

import org.evvato.sync.util.LogRedact

/**
 * Executes the given probe IDs one after another, marking each one as running before it starts
 * and storing its result when it finishes.
 *
 * Any exception thrown by a probe has its message redacted via [LogRedact] before it is used as
 * the [SystemTestsViewModel.TestStatus.Fail] reason; only the first 60 chars are kept.
 * [CancellationException] is always re-thrown, never treated as a failure.
 *
 * Afterwards [probesShutdown] is called; a failure there is ignored.
 */
internal suspend fun SystemTestsViewModel.runSequentialTests(tests: List<String>) {
    try {
        for (testId in tests) {
            setStatus(testId, SystemTestsViewModel.TestStatus.Running)
            val status = try {
                executeTest(testId)
            } catch (e: CancellationException) {
                // Re-throwing keeps coroutine cancellation working, since the generic Exception
                // handler below would otherwise swallow it and let the loop continue after the
                // scope was cancelled.
                throw e
            } catch (e: Exception) {
                // A null message or a null redaction result falls back to "unknown error"; a
                // 200-char message is cut to its first 60 chars.
                SystemTestsViewModel.TestStatus.Fail((LogRedact.redact(e.message) ?: "unknown error").take(60))
            }
            setStatus(testId, status)
        }
    } finally {
        // Runs even when a test throws or the coroutine is cancelled, and a shutdown failure
        // cannot replace the original exception.
        runCatching { probesShutdown() }
    }
}
