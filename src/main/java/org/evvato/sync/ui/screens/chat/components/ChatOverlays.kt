/*
 * Chat screen overlays: an attachment menu over a blurred scrim, a fullscreen send menu, an image
 * lightbox over every image in the chat, a media picker host and a camera capture screen. Each
 * overlay is driven by the caller's visibility flag, or for the lightbox by a nullable URL, and
 * reports user choices only through callbacks. The lightbox maps an image URL back to its message
 * by scanning image attachments, and slow work such as saving an image or preparing picked media
 * runs in the caller's scope on Dispatchers.IO.
 */
package org.evvato.sync.ui.screens.chat.components

import android.net.Uri
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.AttachmentMenu
import org.evvato.sync.ui.components.CameraCapture
import org.evvato.sync.ui.components.ImageViewer
import org.evvato.sync.ui.components.MediaPickerSheet
import org.evvato.sync.ui.components.PhantomFullscreenModal
import org.evvato.sync.ui.components.SendMenu
import org.evvato.sync.ui.screens.forward.ForwardPayload
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Композитится поверх окна чата; затемнение заполняет родительский [Box].
 * [paperclipTopFromScreenBottom] — только для якоря [AttachmentMenu]; может отличаться от [composerHeight].
 */
@Composable
fun BoxScope.ChatAttachmentMenuOverlay(
    visible: Boolean,
    hazeState: HazeState,
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    onFile: () -> Unit,
    onLocation: () -> Unit,
    composerHeight: Dp = 0.dp,
    /** Верх иконки скрепки над низом экрана; по умолчанию [composerHeight]. */
    paperclipTopFromScreenBottom: Dp = composerHeight,
) {
    // When hidden, neither the scrim nor the menu is composed, which is why AttachmentMenu below
    // is always passed visible = true.
    if (!visible) return
    // The scrim fills the parent but stops composerHeight above the bottom, so the composer itself
    // stays unblurred and usable. The blur comes from hazeState with a 50% black tint, and a tap
    // anywhere on the scrim dismisses the menu.
    Box(
        Modifier
            .matchParentSize()
            .padding(bottom = composerHeight)
            .hazeEffect(
                state = hazeState,
                style = HazeStyle(
                    blurRadius = 20.dp,
                    tints = listOf(HazeTint(Color.Black.copy(alpha = 0.5f))),
                    noiseFactor = 0f,
                ),
            )
            .hapticClickable(
                remember { MutableInteractionSource() },
                null,
                onClick = onDismiss,
            ),
    )
    // The menu's bottom edge sits 8dp above the paperclip top, not above the composer. For
    // example, a paperclip top 56dp above the screen bottom puts the menu 64dp up.
    AttachmentMenu(
        visible = true,
        onDismiss = onDismiss,
        onCamera = onCamera,
        onGallery = onGallery,
        onFile = onFile,
        onLocation = onLocation,
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(
                end = Spacing.screenHorizontal,
                bottom = paperclipTopFromScreenBottom + 8.dp,
            ),
    )
}

/**
 * onSelect receives the Long and Boolean values exactly as SendMenu passes them; this overlay does
 * not interpret them.
 */
@Composable
fun ChatSendMenuOverlay(
    visible: Boolean,
    onSelect: (Long, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    // The full-size tap catcher is placed first, so SendMenu draws above it and gets its own taps,
    // while taps elsewhere dismiss. The menu position is a fixed offset from the bottom-end
    // corner.
    PhantomFullscreenModal(
        onDismissRequest = onDismiss,
        content = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hapticClickable(
                        remember { MutableInteractionSource() },
                        null,
                        onClick = onDismiss,
                    ),
            )
            SendMenu(
                onSelect = onSelect,
                onDismiss = onDismiss,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 12.dp, bottom = 64.dp),
            )
        },
    )
}

@Composable
fun ChatImageLightbox(
    lightboxUrl: String?,
    messages: List<Message>,
    currentUserId: String,
    onDismiss: () -> Unit,
    onShowInChat: (index: Int) -> Unit,
    onReply: (Message) -> Unit,
    onForwardRequested: () -> Unit,
    onDelete: (String) -> Unit,
    onDeleteForAll: (String) -> Unit,
    onBurnAfterView: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    // The context is captured during composition so the download callback can use it later from a
    // background coroutine.
    val context = LocalContext.current

    // Rebuilt only when the messages list changes. URLs follow message order, then attachment
    // order, and duplicates are kept. A message with a non-empty attachments list ignores its
    // single attachment field. For example, [Image a, File f] plus a message with an empty list
    // and attachment = Image b gives [a, b].
    val allImageUrls = remember(messages) {
        messages.flatMap { msg ->
            msg.attachments.ifEmpty { listOfNotNull(msg.attachment) }
                .filterIsInstance<Attachment.Image>()
                .map { it.dataUri }
        }
    }

    // Every action maps the shown URL back to a message, and if several messages hold the same
    // URL, the first one wins. Forwarding with no matching message sends empty text and a fallback
    // image built from the URL. The burn callback is non-null only when the current image's
    // message has burnOnRead set and was not sent by currentUserId.
    ImageViewer(
        imageUrl = lightboxUrl ?: "",
        visible = lightboxUrl != null,
        onDismiss = onDismiss,
        allImageUrls = allImageUrls,
        onShowInChat = { url ->
            val idx = messages.indexOfFirst { msg ->
                msg.attachments.ifEmpty { listOfNotNull(msg.attachment) }
                    .filterIsInstance<Attachment.Image>().any { it.dataUri == url }
            }
            if (idx >= 0) onShowInChat(idx)
        },
        onReply = { url ->
            findMessageByImageUrl(messages, url)?.let { msg -> onReply(msg) }
        },
        onForward = { url ->
            val msg = findMessageByImageUrl(messages, url)
            val image = msg?.attachments?.ifEmpty { listOfNotNull(msg?.attachment) }
                ?.filterIsInstance<Attachment.Image>()
                ?.firstOrNull { it.dataUri == url }
                ?: Attachment.Image("image/jpeg", "image", url)
            ForwardPayload.set(msg?.text ?: "", image, false)
            onForwardRequested()
        },
        onDownload = { url ->
            scope.launch(Dispatchers.IO) {
                // The save runs in the caller's scope, so cancelling that scope can stop a
                // download that is still in progress.
                saveImageToGallery(context, url)
            }
        },
        onDelete = { url ->
            findMessageByImageUrl(messages, url)?.let { msg -> onDelete(msg.id) }
        },
        onDeleteForAll = { url ->
            findMessageByImageUrl(messages, url)?.let { msg -> onDeleteForAll(msg.id) }
        },
        onBurnAfterView = lightboxUrl
            ?.let { url -> findMessageByImageUrl(messages, url) }
            ?.takeIf { it.burnOnRead && it.from != currentUserId }
            ?.let { msg -> { onBurnAfterView(msg.id) } },
    )
}

/**
 * A linear scan that uses the same attachment fallback as allImageUrls. It returns null when no
 * message holds the URL, and callers then do nothing.
 */
private fun findMessageByImageUrl(messages: List<Message>, url: String): Message? =
    messages.firstOrNull { m ->
        m.attachments.ifEmpty { listOfNotNull(m.attachment) }
            .filterIsInstance<Attachment.Image>()
            .any { it.dataUri == url }
    }

@Composable
fun ChatMediaPickerHost(
    visible: Boolean,
    onDismiss: () -> Unit,
    onAttachmentsReady: (List<Attachment.Image>) -> Unit,
    onCamera: () -> Unit,
    imageOutputDir: File,
    scope: kotlinx.coroutines.CoroutineScope,
) {
    val context = LocalContext.current
    // An empty selection is ignored. Otherwise the items are prepared on Dispatchers.IO, and
    // onAttachmentsReady is handed to prepareChatAttachments.
    MediaPickerSheet(
        visible = visible,
        onDismiss = onDismiss,
        onSend = { items ->
            if (items.isNotEmpty()) {
                scope.launch(Dispatchers.IO) {
                    prepareChatAttachments(items, context, imageOutputDir, onAttachmentsReady)
                }
            }
        },
        onCamera = onCamera,
    )
}

@Composable
fun ChatCameraOverlay(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPhotoCaptured: (Uri) -> Unit,
) {
    // While hidden, CameraCapture leaves composition.
    if (!visible) return
    val context = LocalContext.current
    // Captured photos go under the app cache in a "camera" subfolder, with file names starting
    // with photo_.
    CameraCapture(
        outputDir = File(context.cacheDir, "camera"),
        filePrefix = "photo_",
        onPhotoCaptured = onPhotoCaptured,
        onDismiss = onDismiss,
    )
}
