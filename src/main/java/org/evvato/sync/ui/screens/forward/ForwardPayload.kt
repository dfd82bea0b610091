/*
 * Passes one pending forward between screens: a sender stores text and attachments, and the
 * receiving screen takes them out once with consume or reads them with peek.
 */
package org.evvato.sync.ui.screens.forward

import java.util.concurrent.atomic.AtomicReference

import org.evvato.sync.data.model.Attachment

/** Singleton holder for forwarding content between screens. */
object ForwardPayload {

    data class Data(
        val text: String = "",
        val attachment: Attachment? = null,
        val attachments: List<Attachment> = emptyList(),
        val isRich: Boolean = false,
        val timestamp: Long = System.currentTimeMillis(),
    )

    private val _data = AtomicReference<Data?>(null)

    /**
     * Replaces any payload not yet consumed; attachments stays empty here, so readers fall back to
     * the single attachment field.
     */
    fun set(text: String = "", attachment: Attachment? = null, isRich: Boolean = false) {
        _data.set(Data(text = text, attachment = attachment, isRich = isRich))
    }

    fun setMulti(text: String = "", attachments: List<Attachment>, isRich: Boolean = false) {
        _data.set(Data(text = text, attachments = attachments, isRich = isRich))
    }

    /**
     * Atomically swaps in null, so when two callers race only one receives the payload.
     */
    fun consume(): Data? = _data.getAndSet(null)

    fun peek(): Data? = _data.get()

    fun clear() {
        _data.set(null)
    }
}
