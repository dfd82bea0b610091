package org.evvato.sync.data.diagnostics

import java.util.concurrent.CopyOnWriteArrayList
import org.evvato.sync.util.LogRedact

/**
 * Small in-memory ring buffer of recent diagnostic log lines.
 *
 * The buffer is process-scoped (lives in a singleton) and bounded — the last
 * 20 entries are kept, oldest dropped first. Nothing is persisted to disk.
 */
object DiagnosticsLogSink {

    private const val MAX_ENTRIES = 20
    private const val SEPARATOR = "|"

    // Entries are flat strings of the form "<timestampMillis>|<body>".
    // The timestamp prefix is sliced off when needed.
    private val buffer = CopyOnWriteArrayList<String>()

    fun append(tag: String, msg: String, throwable: Throwable? = null) {
        val line = buildString {
            append('[').append(tag).append("] ").append(msg)
            if (throwable != null) {
                append(" | ").append(throwable.javaClass.simpleName)
                val tm = LogRedact.redact(throwable.message)
                // Redacted exception text is cut to 120 characters so one failure cannot crowd a
                // short line.
                if (!tm.isNullOrBlank()) append(": ").append(tm.take(120))
            }
        }
        // Stored as "<millis>|<body>"; the first "|" splits the stamp from the body, so a "|"
        // inside tag or message stays in the body.
        val stamped = "${System.currentTimeMillis()}$SEPARATOR$line"
        buffer.add(stamped)
        // The size check and the removal are separate steps, so two concurrent appends can briefly
        // push past 20 before the loop trims them back, oldest first.
        while (buffer.size > MAX_ENTRIES) {
            buffer.removeAt(0)
        }
    }

    fun snapshot(): List<String> = buffer.toList()

    /**
     * Returns 0 for an entry with no separator or a prefix that is not a number.
     */
    fun timestampOf(entry: String): Long {
        val idx = entry.indexOf(SEPARATOR)
        if (idx < 0) return 0L
        return entry.substring(0, idx).toLongOrNull() ?: 0L
    }

    fun bodyOf(entry: String): String {
        val idx = entry.indexOf(SEPARATOR)
        return if (idx >= 0) entry.substring(idx + 1) else entry
    }

    /** Wipe the buffer. */
    internal fun clear() {
        buffer.clear()
    }
}
