/*
 * Wraps Compose's clickable and combinedClickable so that every accepted tap first fires a haptic
 * pulse through the host View, ignoring the user's global haptic setting. The two hapticClickable
 * variants differ only in whether the caller supplies the interaction source and indication; the
 * first one never draws an indication. A disabled element can still take taps, only to vibrate as
 * a hint.
 */
package org.evvato.sync.ui.theme

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalView

fun Modifier.hapticClickable(
    enabled: Boolean = true,
    disabledTapHint: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    val view = LocalView.current
    // Remembered inside composed, so each element using this modifier keeps its own source across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // Stays true when either flag is set. With enabled=false and disabledTapHint=true, taps still
    // reach the handler below. With both false, taps are ignored entirely.
    val clickable = enabled || disabledTapHint

    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = clickable,
        onClick = {
            // A disabled element with a tap hint only vibrates and skips onClick.
            if (!enabled && disabledTapHint) {
                // The long-press pattern makes a blocked tap feel different from the VIRTUAL_KEY
                // pulse of an accepted one.
                view.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
            } else {
                view.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
                // Feedback is requested before onClick runs, so the pulse fires even when onClick
                // navigates away or throws.
                onClick()
            }
        },
    )
}

fun Modifier.hapticClickable(
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    enabled: Boolean = true,
    disabledTapHint: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    val view = LocalView.current
    // A caller-supplied source is used as is, so the caller can observe press state. A local one
    // is remembered only when null is passed.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val clickable = enabled || disabledTapHint

    clickable(
        interactionSource = source,
        indication = indication,
        enabled = clickable,
        onClick = {
            // A disabled element with a tap hint only vibrates and skips onClick.
            if (!enabled && disabledTapHint) {
                view.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
            } else {
                view.performHapticFeedback(
                    HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
                onClick()
            }
        },
    )
}

@OptIn(ExperimentalFoundationApi::class)
fun Modifier.hapticCombinedClickable(
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val view = LocalView.current
    val longClick = onLongClick
    // A long-click handler, and so its vibration, exists only when onLongClick is non-null.
    // Passing null leaves long presses unhandled here.
    combinedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = enabled,
        onLongClick = longClick?.let {
            {
                view.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
                // The pulse fires before the caller's handler, as in the tap path.
                it()
            }
        },
        onClick = {
            view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
            )
            onClick()
        },
    )
}
