package org.evvato.sync.ui.screens.common

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Contact
import org.evvato.sync.data.repository.MessagePipeline
import org.evvato.sync.data.repository.SettingsRepository
import org.evvato.sync.network.ws.WsManager
import org.evvato.sync.ui.components.PhantomComposerController
import org.evvato.sync.ui.screens.chat.components.VoiceRecordingDelegate

/**
 * Базовый класс для ViewModel'ей, управляющих диалоговыми экранами.
 *
 * Выносит дублируемую между ними логику:
 *  - состояние соединения с сервером (прокси к WsManager с состоянием),
 *  - идентификатор текущего пользователя,
 *  - PhantomComposerController,
 *  - rate-limited отправку статуса «печатает…»,
 *  - ожидающие вложения,
 *  - голосовые заметки через [VoiceRecordingDelegate].
 */
abstract class BaseDialogViewModel(
    protected val appContext: Context,
    val settingsRepository: SettingsRepository,
    protected val wsManager: WsManager,
) : ViewModel() {

    // ---- Состояние соединения (проксируется из WsManager) --------------

    val isConnected: StateFlow<Boolean> = wsManager.connected
    /**
     * These are the same flow objects as WsManager's. They are not copied, so subscribers see its
     * updates directly.
     */
    val sessionStolen: StateFlow<Boolean> = wsManager.sessionStolen
    val tunnelDown: StateFlow<Boolean> = wsManager.tunnelDown
    val noInternet: StateFlow<Boolean> = wsManager.noInternet
    val exactAlarmMissing: StateFlow<Boolean> = wsManager.exactAlarmMissing
    val nextRetryAtMs: StateFlow<Long?> = wsManager.nextRetryAtMs

    /** Текущий идентификатор пользователя (пустая строка до инициализации). */
    val currentUserId: StateFlow<String> = settingsRepository.userId.map { it ?: "" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    // ---- Композер ----------------------------------------------------------

    val composerController = PhantomComposerController()

    // ---- Ожидающие вложения ---------------------------------------------------

    private val _pendingAttachments = MutableStateFlow<List<Attachment>>(emptyList())
    val pendingAttachments: StateFlow<List<Attachment>> = _pendingAttachments.asStateFlow()

    // ---- Голосовые заметки -----------------------------------------------------

    /**
     * Общий делегат записи голосовых заметок. Готовую заметку он кладёт
     * в ожидающие вложения.
     */
    val voiceRecording = VoiceRecordingDelegate(appContext, viewModelScope) { attachment ->
        setPendingAttachment(attachment)
    }

    // ---- Действия с соединением ---------------------------------------------------

    /** Запросить возврат сессии через WsManager. */
    fun reclaimSession() {
        wsManager.reclaimSession()
    }

    // ---- Действия с композером (делегируются в PhantomComposerController) -----------------

    open fun appendComposerText(text: String) {
        composerController.appendText(text)
    }

    fun setComposerText(text: String, isRich: Boolean = false) {
        composerController.setText(text, isRich)
    }

    fun clearComposer() {
        composerController.clear()
    }

    /**
     * Отправляет статус «печатает…», если это разрешено для адресата.
     * Rate limiter: не чаще раза в 3 секунды, чтобы не спамить адресату при быстром наборе.
     */
    private var lastTypingSentMs = 0L
    /**
     * Rate limit of one typing event per 3 seconds, shared by every peer of this view model.
     * Example: keystrokes at 0 ms, 1500 ms and 3001 ms send at 0 and 3001 only. The counter starts
     * at 0, so the first allowed keystroke always sends.
     */
    protected fun maybeSendTyping(
        peerId: String,
        messagePipeline: MessagePipeline,
        peer: Contact?,
    ) {
        if (!TypingGuard.shouldSendTyping(peer)) return
        // An empty composer sends nothing and leaves the timestamp alone, so clearing text does
        // not use up the window.
        if (composerController.isEmpty()) return
        val now = System.currentTimeMillis()
        // Strictly greater: a keystroke exactly 3000 ms after the last send is skipped.
        if (now - lastTypingSentMs > 3_000L) {
            // The timestamp is set before the launch, so the window counts from the attempt even
            // if sendTyping later fails.
            lastTypingSentMs = now
            viewModelScope.launch { messagePipeline.sendTyping(peerId) }
        }
    }

    // ---- Действия с вложениями -----------------------------------------------------

    fun setPendingAttachment(attachment: Attachment?) {
        // Replaces the whole list rather than appending. A finished voice note drops any images
        // staged before it.
        _pendingAttachments.value = if (attachment != null) listOf(attachment) else emptyList()
    }

    fun setPendingAttachments(attachments: List<Attachment>) {
        // Anything past the first 10 attachments is silently dropped. An empty list clears the
        // buffer.
        _pendingAttachments.value = attachments.take(10)
    }

    fun clearPendingAttachments() {
        _pendingAttachments.value = emptyList()
    }

    /** Заменить вложение-изображение с совпадающим dataUri на новое. */
    fun replacePendingAttachmentByUri(oldDataUri: String, newAttachment: Attachment) {
        // Only Image entries are matched. Every match is replaced, and if none matches the list
        // stays equal but is still reassigned.
        _pendingAttachments.value = _pendingAttachments.value.map { att ->
            if (att is Attachment.Image && att.dataUri == oldDataUri) newAttachment else att
        }
    }

    /**
     * Снимает текущий пакет вложений и очищает буфер.
     */
    protected fun consumePendingAttachments(): List<Attachment> {
        // Read then reset. A send sees the batch once, and a second consume returns an empty list.
        val attachments = _pendingAttachments.value
        _pendingAttachments.value = emptyList()
        return attachments
    }

    /** Забирает текст из композера вместе с признаком форматирования. */
    protected fun consumeComposerText(): Pair<String, Boolean> = composerController.consumeText()

    // ---- Голосовые заметки ---------------------------------------------------------

    fun stopRecordingAndSend() {
        voiceRecording.stopAndProduce()?.let { attachment ->
            setPendingAttachment(attachment)
            // The note is staged first, so sendCurrentDraft finds it among the pending
            // attachments. If stopAndProduce gives null, nothing is staged or sent.
            sendCurrentDraft()
        }
    }

    fun stopRecordingAndStage() {
        // A null result leaves any attachments already pending untouched.
        voiceRecording.stopAndProduce()?.let { attachment ->
            setPendingAttachment(attachment)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The recorder is released after super.onCleared, when viewModelScope is already
        // cancelled, so no coroutine in that scope can act on it afterwards.
        voiceRecording.release()
    }

    // ---- Точка встраивания наследника ----------------------------------------------

    /**
     * Отправить то, что сейчас заполнено в черновике. Базовый класс лишь
     * оркеструет голосовую запись, а наследник сам решает, что и как
     * отправлять (например, через [consumePendingAttachments]/[consumeComposerText]).
     */
    protected abstract fun sendCurrentDraft()
}
