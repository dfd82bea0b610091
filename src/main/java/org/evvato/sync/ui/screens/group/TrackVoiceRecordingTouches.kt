/*
 * Loops over touches, resuming an active voice recording while a finger is held in the left 85% of
 * the area and pausing it on release or cancel.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackVoiceRecordingTouches(
    viewModel: GroupDialogViewModel,
) {
    while (true) {
        val down = awaitFirstDown(requireUnconsumed = false)
        // At width 1000, x 849 counts while x 850 does not.
        val inRecordingArea = down.position.x < size.width * 0.85f
        if (inRecordingArea && viewModel.voiceRecording.isRecording.value) {
            viewModel.voiceRecording.resumeRecording()
        }
        waitForUpOrCancellation()
        if (inRecordingArea && viewModel.voiceRecording.isRecording.value) {
            viewModel.voiceRecording.pauseRecording()
        }
    }
}
