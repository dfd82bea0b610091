/*
 * Lays out the chat screen's bottom bar and builds the reply-ribbon preview string. ChatBottomBar
 * shows either the recording indicator or the composer with its reply and edit previews above it.
 * A pointer handler around both resumes and pauses recording on each press and release. It asks
 * isCurrentlyRecordingProvider at event time because the pointerInput block is keyed on Unit, so
 * it keeps the values it captured when it first ran. replyPreviewText picks the message text
 * first, then an attachment description.
 */
package org.evvato.sync.ui.screens.chat.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.ChatComposer
import org.evvato.sync.ui.components.ChatRecordingIndicator
import org.evvato.sync.ui.components.PhantomComposerController
import org.evvato.sync.ui.components.richtext.stripHtmlForPreview

/**
 * Bottom bar area: shows recording indicator when recording, otherwise the
 * composer (with optional reply/edit previews above it).
 *
 * While recording, pressing in the left 85% of the bar resumes recording and
 * releasing pauses it again.
 */
@Composable
fun ChatBottomBar(
    isRecording: Boolean,
    recTimeRemaining: Int,
    recAmplitude: Float,
    recPaused: Boolean,
    onStopAndSend: () -> Unit,
    onStopAndStage: () -> Unit,
    onCancelRecording: () -> Unit,
    onResumeRecording: () -> Unit,
    onPauseRecording: () -> Unit,
    isCurrentlyRecordingProvider: () -> Boolean,
    replyToMessage: Message?,
    replySenderName: String,
    replyText: String,
    onClearReply: () -> Unit,
    editingActive: Boolean = false,
    onCancelEdit: () -> Unit = {},
    composerController: PhantomComposerController,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onToggleEmoji: () -> Unit,
    showEmojiPicker: Boolean,
    onSendLongPress: () -> Unit,
    onMicHold: () -> Unit,
    hasPendingAttachment: Boolean,
    onPaperclipPositionY: ((Int) -> Unit)? = null,
    onComposerTextChanged: () -> Unit = {},
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // Each pass of the loop handles exactly one press-and-release pair.
                awaitPointerEventScope {
                    while (true) {
                        // requireUnconsumed = false lets presses that child buttons already
                        // consumed still count, so taps on the indicator's own controls can also
                        // resume recording.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The area is measured from the bar's left edge, so with a 1000 px wide
                        // bar, presses at x below 850 count and presses on the right 150 px are
                        // ignored.
                        val isInRecordingArea = down.position.x < size.width * 0.85f
                        if (isInRecordingArea && isCurrentlyRecordingProvider()) {
                            onResumeRecording()
                        }
                        // This returns on release or on cancellation, and both cases fall through
                        // to the pause below.
                        waitForUpOrCancellation()
                        // The recording state is checked again so no pause is sent if recording
                        // ended during the press, for example after the send button stopped it.
                        if (isInRecordingArea && isCurrentlyRecordingProvider()) {
                            onPauseRecording()
                        }
                    }
                }
            },
    ) {
        // Only one of the indicator or the composer is composed at a time, so composer state that
        // lives inside ChatComposer itself is not kept while recording.
        if (isRecording) {
            ChatRecordingIndicator(
                timeRemaining = recTimeRemaining,
                amplitude = recAmplitude,
                isPaused = recPaused,
                onSend = onStopAndSend,
                onSendLongPress = onStopAndStage,
                onCancel = onCancelRecording,
            )
        } else {
            Column {
                // The reply and edit previews are independent, so both can show at once, with the
                // reply above the edit.
                if (replyToMessage != null) {
                    ReplyPreview(
                        replySenderName = replySenderName,
                        replyText = replyText,
                        onCancel = onClearReply,
                    )
                }
                if (editingActive) {
                    EditPreview(onCancel = onCancelEdit)
                }
                ChatComposer(
                    controller = composerController,
                    onSend = onSend,
                    onAttach = onAttach,
                    showEmojiPicker = showEmojiPicker,
                    onToggleEmoji = onToggleEmoji,
                    onSendLongPress = onSendLongPress,
                    onMicHold = onMicHold,
                    hasPendingAttachment = hasPendingAttachment,
                    onPaperclipPositionY = onPaperclipPositionY,
                    onTextChanged = onComposerTextChanged,
                )
            }
        }
    }
}

/**
 * Returns a short text preview for the reply ribbon.
 * Message text is passed through [stripHtmlForPreview]; messages without text
 * fall back to a description of their attachment.
 *
 * Marked @Composable because `stringResource` is a composable API.
 */
@Composable
fun replyPreviewText(message: Message): String = when {
    // Text wins over any attachment, so a photo with a caption previews as its caption.
    message.text.isNotBlank() -> stripHtmlForPreview(message.text, message.isRich)
    message.attachment is Attachment.Voice -> {
        val voice = message.attachment as Attachment.Voice
        // Splits the duration into minutes and zero-padded seconds, so 125 gives "2:05".
        // String.format uses the default locale.
        String.format("%d:%02d", voice.duration / 60, voice.duration % 60)
    }
    message.attachment is Attachment.Image -> stringResource(R.string.preview_photo)
    // Documents preview as their file name rather than a fixed label.
    message.attachment is Attachment.Document -> (message.attachment as Attachment.Document).name
    // Any other attachment type, or no attachment at all, yields an empty string.
    message.attachment is Attachment.Geo -> stringResource(R.string.preview_location)
    else -> ""
}
