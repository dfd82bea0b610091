/*
 * Shows a modal that lets account deletion go ahead only after the user types a confirmation word.
 * The caller owns the deletion itself: it passes isDeleting and deleteError in and gets onConfirm
 * and onDismiss calls back. The typed text lives only in this composable's remembered state. The
 * confirm button reacts only when that text matches exactly and no deletion is running. While
 * deleting, the field, the cancel button and modal dismissal are all blocked. Focus goes to the
 * field once, when the dialog is first composed.
 */
package org.evvato.sync.ui.screens.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * isDeleting and deleteError come from the caller and are never changed here, so the caller must
 * flip isDeleting around its work and clear or set deleteError itself.
 */
@Composable
fun DeleteAccountConfirmDialog(
    isDeleting: Boolean,
    deleteError: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val p = PhantomTheme.colors

    // The remember has no key, so the typed text starts empty each time the dialog enters
    // composition and survives only recompositions.
    var confirmText by remember { mutableStateOf("") }
    // The comparison is case-sensitive, but every edit is uppercased first. Typing "delete"
    // becomes "DELETE" and enables confirm, while "DELETE " with a trailing space does not,
    // because spaces are never trimmed.
    val isConfirmEnabled = confirmText == "DELETE"
    val focusRequester = remember { androidx.compose.ui.focus.FocusRequester() }
    // Keyed on Unit, the effect runs once per entry into composition rather than on every
    // keystroke's recomposition, so focus is not requested again while typing.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Dismiss requests from the modal are dropped while isDeleting is true, so the dialog cannot
    // vanish while a deletion is in flight.
    PhantomModal(onDismissRequest = { if (!isDeleting) onDismiss() }) {
        // Warning icon block
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(Shapes.medium)
                .background(p.redDim)
                .border(1.dp, p.red.withHexAlpha(0x30), Shapes.medium),
            contentAlignment = Alignment.Center,
        ) {
            // The warning icon gets a content description because it carries meaning on its own;
            // the trash icon on the confirm button has none, since its label sits next to it.
            Icon(
                imageVector = PhantomIcons.AlertTriangle,
                contentDescription = stringResource(R.string.cd_warning),
                modifier = Modifier.size(Spacing.iconMedium),
                tint = p.red,
            )
        }

        Spacer(modifier = Modifier.height(Spacing.cardPaddingMedium))

        Text(
            text = stringResource(R.string.delete_account_confirm_title),
            style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
            color = colors.onSurface,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(Spacing.gap8))

        Text(
            text = stringResource(R.string.delete_account_confirm_body),
            style = PhantomTypography.uiLabel,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )

        Spacer(modifier = Modifier.height(Spacing.gap16))

        // Type DELETE to confirm
        Text(
            text = stringResource(R.string.delete_account_type_hint),
            style = PhantomTypography.caption,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(Spacing.gap8))

        // The lambda is remembered so that one instance goes to onValueChange on every
        // recomposition. It writes through the delegated state, so it never captures a stale
        // value. Uppercasing here is what actually forces capitals, since the keyboard
        // capitalization option is only a hint to the input method.
        val updateConfirmText = remember { { value: String -> confirmText = value.uppercase() } }
        androidx.compose.foundation.text.BasicTextField(
            value = confirmText,
            onValueChange = updateConfirmText,
            textStyle = PhantomTypography.mono.copy(
                color = if (isConfirmEnabled) p.red else colors.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
                textAlign = TextAlign.Center,
            ),
            singleLine = true,
            modifier = Modifier.focusRequester(focusRequester),
            enabled = !isDeleting,
            cursorBrush = androidx.compose.ui.graphics.SolidColor(colors.onSurface),
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters,
                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
            ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Shapes.medium)
                        .background(colors.surfaceContainerHigh)
                        .border(
                            2.dp,
                            if (isConfirmEnabled) p.red.withHexAlpha(0x40) else colors.outlineVariant,
                            Shapes.medium,
                        )
                        .padding(horizontal = Spacing.gap12, vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner text field is drawn inside the padded, bordered box. Its border
                    // turns red at the same moment isConfirmEnabled does, matching the confirm
                    // button below.
                    innerTextField()
                }
            },
        )

        // Inline error in red
        if (!deleteError.isNullOrEmpty()) {
            // This block renders only when deleteError is neither null nor empty, so an empty
            // string counts as no error and adds no spacer.
            Spacer(modifier = Modifier.height(Spacing.gap8))
            Text(
                text = deleteError,
                style = PhantomTypography.caption,
                color = p.red,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The confirm row below uses the same isConfirmEnabled test for its background and border.
        // Its click needs both a matching word and no deletion in progress, so tapping again while
        // deleting does nothing.
        Spacer(modifier = Modifier.height(Spacing.gap16))

        // Destructive action — 2px border, red when enabled
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(Shapes.medium)
                .background(if (isConfirmEnabled) p.redDim else colors.surfaceContainerHigh)
                .border(
                    2.dp,
                    if (isConfirmEnabled) p.red.withHexAlpha(0x40) else colors.outlineVariant,
                    Shapes.medium,
                )
                .hapticClickable(enabled = isConfirmEnabled && !isDeleting, onClick = onConfirm)
                .padding(horizontal = Spacing.gap12, vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One color is shared by the icon and the label so both dim together while the word
            // does not match.
            val btnColor = if (isConfirmEnabled) p.red else colors.onSurfaceVariant.copy(alpha = 0.4f)
            Icon(
                imageVector = PhantomIcons.Trash2,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = btnColor,
            )
            Spacer(modifier = Modifier.width(6.dp))
            // The label switches to the deleting text from isDeleting alone, while its color still
            // follows isConfirmEnabled, which stays true during deletion because the text cannot
            // change.
            Text(
                if (isDeleting) stringResource(R.string.delete_account_deleting)
                else stringResource(R.string.delete_account_confirm_yes),
                style = PhantomTypography.uiLabelStrong,
                color = btnColor,
            )
        }

        // The cancel row is gated by isDeleting just like the modal dismiss above, so there is no
        // way to close the dialog mid-deletion.
        Spacer(modifier = Modifier.height(Spacing.gap8))

        // Cancel — 2px border
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(Shapes.medium)
                .background(colors.surfaceContainer)
                .border(2.dp, colors.outlineVariant, Shapes.medium)
                .hapticClickable(enabled = !isDeleting, onClick = onDismiss)
                .padding(horizontal = Spacing.gap12, vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel calls onDismiss directly, with no match check, so the user can always back
            // out before deleting starts.
            Text(
                stringResource(R.string.delete_account_cancel),
                style = PhantomTypography.uiLabelStrong,
                color = colors.onSurface,
            )
        }
    }
}
