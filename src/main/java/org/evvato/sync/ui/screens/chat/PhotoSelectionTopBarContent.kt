/*
 * Builds the top bar shown while photos of a message bundle are selected: a header with the
 * selection count and exit, reply, forward, delete and save actions, then a divider. On each
 * composition the invoke body keeps one lambda per action in the composer's remembered slots and
 * rebuilds it only when the inputs it reads have changed. It then passes these lambdas to
 * PhotoSelectionHeader. The actions read the shared PhotoSelectionState's selected URLs and the
 * selected message, then call the view model or ForwardPayload, and each one that acts also calls
 * exitPhotoSelection. Saving copies each image into the device gallery on an IO coroutine.
 */
package org.evvato.sync.ui.screens.chat

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import kotlin.collections.setOf
import kotlin.collections.toList
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionHeader
import org.evvato.sync.ui.screens.chat.components.PhotoSelectionState
import org.evvato.sync.ui.screens.forward.ForwardPayload

/**
 * Holds the inputs taken from the surrounding screen and serves as a composable lambda over
 * ColumnScope, so it is called with the scope, the Composer and the change flags.
 */
internal class PhotoSelectionTopBarContent(
    private val photoSel: PhotoSelectionState,
    private val selMsg: Message?,
    private val bundleImages: List<Attachment.Image>,
    private val onForward: () -> Unit,
    private val viewModel: DialogViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val exitPhotoSelection: () -> Unit,
    private val replyToMessage: MutableState<Message?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Runs on every composition and recomposition. Each startReplaceGroup must be matched by an
     * endReplaceGroup in the same order, or the composer's slot table falls out of step with the
     * remembered values.
     */
    public override fun invoke(
        topBarScope: ColumnScope,
        it: Composer,
        changed: Int
    ) {
        sourceInformation(it, "C544@28431L24,545@28491L212,551@28741L631,563@29409L887,579@30335L2297,542@28315L4340,611@32676L13:DialogScreen.kt#jqc59m")
        // If the change flags masked with 0x11 equal 16 and the composer reports skipping, the
        // whole body is skipped and the previous output is kept.
        if ((changed and 0x11) == 16) {
            val sNone: Boolean = it.skipping
            if (sNone) {
                it.skipToGroupEnd()
                return
            }
        }
        // Tracing runs only while a trace is active, and the traceEventEnd call at the bottom
        // closes this section.
        if (isTraceInProgress()) traceEventStart(
            -520628559,
            changed,
            -1,
            "org.evvato.sync.ui.screens.chat.DialogScreen.<anonymous>.<anonymous>.<anonymous> (DialogScreen.kt:542)"
        )
        // Read fresh on each composition, so with two URLs selected the header shows 2.
        val selCount: Int = photoSel.selectedUrls.size
        it.startReplaceGroup(1767540225)
        sourceInformation(it, "CC(remember):DialogScreen.kt#9igjgp")
        // This slot has no change key, so the exit lambda stored on first composition is reused on
        // later compositions.
        var rememberedExit: Any? = it.rememberedValue()
        if (rememberedExit === Composer.Empty) {
            val value: () -> Unit = { exitPhotoSelection() };
            it.updateRememberedValue(value)
            rememberedExit = value
        }
        val onExit: () -> Unit = rememberedExit as () -> Unit
        it.endReplaceGroup()
        it.startReplaceGroup(1767542333)
        sourceInformation(it, "CC(remember):DialogScreen.kt#9igjgp")
        // The reply lambda is rebuilt only when the selected message differs from the one recorded
        // last time. The local copies fix the values the lambda captures.
        val invalid: Boolean = it.changed(selMsg)
        val message: Message? = selMsg
        val exitPhotoSelection2: () -> Unit = exitPhotoSelection
        val replyToMessage2: MutableState<Message?> = replyToMessage
        var rememberedReply: Any? = it.rememberedValue()
        if (invalid || rememberedReply === Composer.Empty) {
            val value: () -> Unit = { replyToSelectedMessage(message, exitPhotoSelection2, replyToMessage2) }
            it.updateRememberedValue(value)
            rememberedReply = value
        }
        val onReply: () -> Unit = rememberedReply as () -> Unit
        it.endReplaceGroup()
        it.startReplaceGroup(1767550752)
        sourceInformation(it, "CC(remember):DialogScreen.kt#9igjgp")
        // Rebuilt when the image list or the selection state instance is replaced, or when the
        // message or the forward callback changes.
        val invalid2: Boolean = (it.changedInstance(bundleImages) or it.changedInstance(photoSel)) or it.changed(selMsg) or it.changed(
            onForward
        )
        val list: List<Attachment.Image> = bundleImages
        val message2: Message? = selMsg
        val exitPhotoSelection3: () -> Unit = exitPhotoSelection
        val onForward2: () -> Unit = onForward
        val photoSel2: PhotoSelectionState = photoSel
        var rememberedForward: Any? = it.rememberedValue()
        if (invalid2 || rememberedForward === Composer.Empty) {
            val value: () -> Unit = {
                forwardSelectedAttachments(
                    list,
                    message2,
                    exitPhotoSelection3,
                    onForward2,
                    photoSel2
                )
            };
            it.updateRememberedValue(value)
            rememberedForward = value
        }
        val onSendForward: () -> Unit = rememberedForward as () -> Unit
        it.endReplaceGroup()
        it.startReplaceGroup(1767572384)
        sourceInformation(it, "CC(remember):DialogScreen.kt#9igjgp")
        val invalid3: Boolean =
            (it.changed(selMsg) or it.changedInstance(photoSel)) or it.changedInstance(bundleImages) or it.changedInstance(
                viewModel
            ) or it.changedInstance(scope)
        val message3: Message? = selMsg
        val photoSel3: PhotoSelectionState = photoSel
        val list2: List<Attachment.Image> = bundleImages
        val viewModel2: DialogViewModel = viewModel
        val scope2: CoroutineScope = scope
        val exitPhotoSelection4: () -> Unit = exitPhotoSelection
        var rememberedDelete: Any? = it.rememberedValue()
        if (invalid3 || rememberedDelete === Composer.Empty) {
            // With no selected message nothing happens, and selection mode stays open.
            val value: () -> Unit = {
                if (message3 != null) {
                    // Selecting every photo of the bundle deletes the whole message
                    if (photoSel3.selectedUrls.size >= list2.size) {
                        // For example, in a bundle of 3 images, selecting all 3 deletes the
                        // message by id, while selecting 2 takes the else branch and removes those
                        // 2 URLs.
                        viewModel2.deleteMessages(setOf(message3.id))
                    } else {
                        // Removals run in a coroutine on the given scope, with one view model call
                        // per selected URL in the set's iteration order.
                        scope2.launch {
                            photoSel3.selectedUrls.forEach { url: String ->
                                viewModel2.deleteAttachmentFromMessage(
                                    message3.id,
                                    url
                                )
                            }
                        }
                    }
                    // Exit runs right after the launch and does not wait for the removals.
                    exitPhotoSelection4()
                }
            };
            it.updateRememberedValue(value)
            rememberedDelete = value
        }
        val onDelete: () -> Unit = rememberedDelete as () -> Unit
        it.endReplaceGroup()
        it.startReplaceGroup(1767603426)
        sourceInformation(it, "CC(remember):DialogScreen.kt#9igjgp")
        // The save lambda depends only on the selection state, scope and context instances.
        val invalid4: Boolean = it.changedInstance(photoSel) or it.changedInstance(scope) or it.changedInstance(
            context
        )
        val photoSel4: PhotoSelectionState = photoSel
        val scope3: CoroutineScope = scope
        val exitPhotoSelection5: () -> Unit = exitPhotoSelection
        val context2: Context = context
        var rememberedSave: Any? = it.rememberedValue()
        if (invalid4 || rememberedSave === Composer.Empty) {
            val value: () -> Unit = {
                saveSelectedImages(
                    photoSel4,
                    scope3,
                    exitPhotoSelection5,
                    context2
                )
            };
            it.updateRememberedValue(value)
            rememberedSave = value
        }
        val onSave: () -> Unit = rememberedSave as () -> Unit
        it.endReplaceGroup()
        // The header receives the count, then the callbacks in order: exit, reply, forward,
        // delete, save.
        PhotoSelectionHeader(
            selCount,
            onExit,
            onReply,
            onSendForward,
            onDelete,
            onSave,
            it,
            48
        )
        GlowDivider(null, Color(0UL), false, it, 0, 7)
        // Closes the trace section opened above when tracing is active.
        if (isTraceInProgress()) traceEventEnd()
    }

    /**
     * Action bodies called from the remembered lambdas. They take every input as a parameter and
     * hold no state.
     */
    private companion object {
        /**
         * Makes the selected message the reply target and then leaves selection mode. A null
         * message does nothing.
         */
        private fun replyToSelectedMessage(
            selMsg: Message?,
            exitPhotoSelection: () -> Unit,
            replyToMessage: MutableState<Message?>
        ) {
            selMsg?.let { msg: Message ->
                replyToMessage.value = msg
                exitPhotoSelection()
            }
        }

        private fun forwardSelectedAttachments(
            bundleImages: List<Attachment.Image>,
            selMsg: Message?,
            exitPhotoSelection: () -> Unit,
            onForward: () -> Unit,
            photoSel: PhotoSelectionState
        ) {
            // The filter keeps bundle order, so images are forwarded in the order they appear in
            // the message, not in the order they were selected.
            val selectedAttachments: List<Attachment.Image> =
                bundleImages.filter { image -> photoSel.selectedUrls.contains(image.dataUri) }
            // When no bundle image matches a selected URL, neither the exit nor the forward
            // callback runs.
            if (selectedAttachments.isNotEmpty()) {
                // A missing message or a null text becomes an empty caption, and the rich flag
                // counts only when it is exactly true.
                val txt: String? = if (selMsg != null) selMsg.text else null
                ForwardPayload.setMulti(
                    if (txt == null) "" else txt,
                    selectedAttachments,
                    (if (selMsg != null) selMsg.isRich else false) == true
                )
                // Selection is left before onForward runs, so the payload has already been stored
                // by then.
                exitPhotoSelection()
                onForward()
            }
        }

        /**
         * Launches an IO coroutine that adds one MediaStore image row per selected URL and streams
         * the source bytes into it. It removes any row left without data, and shows a toast if at
         * least one image was saved. Selection closes without waiting for the saves.
         */
        private fun saveSelectedImages(
            photoSel: PhotoSelectionState,
            scope: CoroutineScope,
            exitPhotoSelection: () -> Unit,
            context: Context
        ) {
            // The snapshot is taken before the launch, so the coroutine copies exactly the URLs
            // selected at the time of the tap.
            val urlsToSave: List<String> = photoSel.selectedUrls.toList()
            scope.launch(Dispatchers.IO) {
                var savedCount: Int = 0
                for (url: String in urlsToSave) {
                    // Tracks a row that exists but has not been filled yet. It is cleared only
                    // after a successful copy.
                    var inserted: Uri? = null
                    runCatching {
                        val resolver: ContentResolver = context.contentResolver
                        val values: ContentValues = ContentValues()
                        val ts: Long = System.currentTimeMillis()
                        // The display name is phantom_ followed by the current millisecond count
                        // and .jpg, stored under Pictures/Phantom.
                        values.put("_display_name", "phantom_" + ts + ".jpg")
                        values.put("mime_type", "image/jpeg")
                        values.put("relative_path", "Pictures/Phantom")
                        val uri: Uri? =
                            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        // If the insert or stream open fails, the entry is skipped; an inserted
                        // row with no data written is removed again.
                        if (uri == null) return@runCatching
                        inserted = uri
                        val out: OutputStream? = resolver.openOutputStream(uri)
                        if (out == null) return@runCatching
                        // copied is true only when an input stream was opened and its bytes were
                        // copied. use closes both streams even if copying throws.
                        val copied: Boolean = out.use { output: OutputStream ->
                            val input: InputStream? = when {
                                (url.startsWith("content://") || url.startsWith(
                                    "file://"
                                )) -> {
                                    resolver.openInputStream(Uri.parse(url))
                                }

                                // This prefix also matches https URLs.
                                url.startsWith("http") -> {
                                    URL(url).openStream()
                                }

                                else -> {
                                    // Other schemes yield no input, and the entry is removed.
                                    null
                                }
                            }
                            input?.use { stream: InputStream -> stream.copyTo(output) } != null
                        }
                        if (copied) {
                            inserted = null
                            savedCount++
                        }
                    }.onFailure { e: Throwable -> Log.w("PhotoSelection", "Image save failed", e) }
                    // Runs after success and failure alike. An exception thrown during the copy
                    // leaves inserted set, so the partly written row is removed, and a failing
                    // delete is ignored.
                    inserted?.let { u: Uri -> runCatching { context.contentResolver.delete(u, null, null) } }
                }
                // The toast is shown once, after all copies, if at least one of them succeeded.
                if (savedCount > 0) withContext(Dispatchers.Main) {
                    // The toast is posted on the main dispatcher with a duration of 0, the short
                    // length.
                    Toast.makeText(context, R.string.viewer_download, 0).show()
                }
            }
            // Called right after launching, so selection closes before any image has been saved.
            exitPhotoSelection()
        }
    }
}
