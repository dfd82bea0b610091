/*
 * Draws one tappable list row: an optional selection checkbox, an avatar supplied by the caller, a
 * single-line name with inline emoji, an optional subtitle and optional trailing content. The row
 * keeps no state of its own. The caller passes in isSelected and selectionMode and receives taps
 * through onClick and, when given, onLongClick. The checkbox only displays the state, so toggling
 * selection is up to the caller inside onClick.
 */
package org.evvato.sync.ui.components.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow

import org.evvato.sync.ui.components.rememberEmojiInlineText
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.hapticCombinedClickable
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Спільний рядок списку.
 *
 * Структура: [Checkbox?] · [Avatar] · [Ім'я + subtitle] · [Trailing?]
 */
@Composable
fun ContactListItemRow(
        name: String,
        onClick: () -> Unit,
        avatar: (@Composable () -> Unit),
        modifier: Modifier = Modifier,
        subtitle: (@Composable () -> Unit)? = null,
        trailing: (@Composable () -> Unit)? = null,
        isSelected: Boolean = false,
        selectionMode: Boolean = false,
        onLongClick: (() -> Unit)? = null
) {
    // The color scheme is read once and drives the selection tint, the checkbox colors and the
    // name color, so all three follow the current MaterialTheme.
    val colorScheme = MaterialTheme.colorScheme
    // Modifier order matters here. The background and the clickable come before the padding, so
    // the 10% primary tint and the touch target both cover the padded area. When onLongClick is
    // null, plain hapticClickable is used and no long-press handling is attached.
    Row(
            modifier =
                    modifier.fillMaxWidth()
                            .then(
                                    if (isSelected)
                                            Modifier.background(
                                                    colorScheme.primary.copy(alpha = 0.10f)
                                            )
                                    else Modifier
                            )
                            .then(
                                    if (onLongClick != null) Modifier.hapticCombinedClickable(onLongClick = onLongClick, onClick = onClick)
                                    else Modifier.hapticClickable(onClick = onClick)
                            )
                            .padding(
                                    horizontal = Spacing.listItemHorizontal,
                                    vertical = Spacing.listItemVertical
                            ),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // ── Checkbox (анімований вхід/вихід через width + fade) ──────────────
        AnimatedVisibility(
                visible = selectionMode,
                enter =
                        expandHorizontally(
                                animationSpec =
                                        tween(300, easing = EaseOutCubic),
                                expandFrom = Alignment.Start
                        ) +
                                fadeIn(animationSpec = tween(300, easing = EaseOutCubic)),
                exit =
                        shrinkHorizontally(
                                animationSpec =
                                        tween(200, easing = EaseInCubic),
                                shrinkTowards = Alignment.Start
                        ) +
                                fadeOut(animationSpec = tween(200, easing = EaseInCubic))
        ) {
            // With onCheckedChange set to null, the checkbox does not handle taps and simply
            // mirrors isSelected. Its 8.dp end padding is part of the animated width. On entry it
            // expands from the start edge over 300 ms, and on exit it shrinks over 200 ms, so the
            // avatar and text slide rather than jump.
            Checkbox(
                    checked = isSelected,
                    onCheckedChange = null, // обробляємо через onClick рядка
                    modifier = Modifier.padding(end = 8.dp),
                    colors =
                            CheckboxDefaults.colors(
                                    checkedColor = colorScheme.primary,
                                    uncheckedColor = colorScheme.onSurfaceVariant,
                                    checkmarkColor = colorScheme.onPrimary
                            )
            )
        }
        // ── Аватар ────────────────────────────────────────────────────────────
        avatar()
        // This is a fixed gap between the avatar and the text column, and it is present whether or
        // not the checkbox is visible.
        Spacer(Modifier.width(Spacing.gap12))

        // ── Ім'я + subtitle ───────────────────────────────────────────────────
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The helper returns an annotated string and its matching inline-content map, sized to
            // the list-name font size. Both values must be passed to Text together for the emoji
            // to render.
            val (nameAnnotated, nameInline) =
                    rememberEmojiInlineText(
                            name,
                            PhantomTypography.nameInList.fontSize
                    )
            // The Column has weight(1f), so the content that is not weighted, including trailing,
            // gets its width first. A long name is cut to one line with an ellipsis instead of
            // pushing trailing off the row.
            Text(
                    text = nameAnnotated,
                    inlineContent = nameInline,
                    style = PhantomTypography.nameInList,
                    color = colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
            )
            // When subtitle is null, nothing is emitted. The 2.dp spacing only goes between
            // children that are present, so a row without a subtitle gets no extra gap.
            subtitle?.invoke()
        }

        // ── Trailing ──────────────────────────────────────────────────────────
        trailing?.invoke()
    }
}
