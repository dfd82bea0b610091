/*
 * Draws a row of circular formatting buttons. Each button's active look comes from the
 * RichToolbarFlags passed in, and each tap goes to a callback; the toolbar never changes
 * formatting itself. A fifth button flips local menuExpanded state, which shows a Popup placed by
 * AboveAlignedEndPositionProvider and filled by ClipboardActionsMenu. Each menu row closes the
 * popup before calling its clipboard callback. The gap between buttons is worked out from the
 * width left after padding.
 */
package org.evvato.sync.ui.components.richtext

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider

import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Floating formatting toolbar: four formatting toggle buttons in a row.
 *
 * The trailing button opens [ClipboardActionsMenu], a rounded popup
 * with separators between rows.
 */
@Composable
fun RichTextToolbar(
    flags: RichToolbarFlags,
    onToggleBold: () -> Unit,
    onToggleItalic: () -> Unit,
    onToggleUnderline: () -> Unit,
    onToggleStrikethrough: () -> Unit,
    onCut: () -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onSelectAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept only by remember in this composition, so the menu starts closed again after the toolbar
    // leaves and re-enters composition; it also drives the menu button's active look.
    var menuExpanded by remember { mutableStateOf(false) }

    // The end padding keeps the buttons clear of a strip one large circle button plus 8dp wide at
    // the trailing edge, and maxWidth below is measured inside that padding.
    BoxWithConstraints(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(
                    start = Spacing.screenHorizontal,
                    end = Spacing.screenHorizontal + 8.dp + Spacing.circleButtonLarge,
                ),
    ) {
        // 5 buttons (4 toggles + menu). Use the ideal gap when it fits;
        // otherwise share the remaining width, never going below 4dp.
        val buttonsTotal = Spacing.circleButtonLarge * 5
        val idealGap = Spacing.gap12
        // Negative when the five buttons alone exceed the width, which lands in the 4dp floor
        // branch.
        val availableForGaps = maxWidth - buttonsTotal
        // Four gaps sit between five buttons, hence the factor 4. Example: if 30dp remain and four
        // ideal gaps do not fit, the last branch gives 7.5dp per gap; with 10dp left, the 4dp
        // floor is used.
        val gap =
            when {
                availableForGaps >= idealGap * 4 -> idealGap
                availableForGaps <= 4.dp * 4 -> 4.dp
                else -> availableForGaps / 4
            }
        // With CenterHorizontally, spacedBy centres the group when width is left over after the
        // chosen gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each toggle gets its flag as the active state and its callback unchanged, so
            // formatting state lives with the caller.
            RichToolbarFab(
                PhantomIcons.Bold,
                "Bold",
                flags.bold,
                onToggleBold,
            )
            RichToolbarFab(
                PhantomIcons.Italic,
                "Italic",
                flags.italic,
                onToggleItalic,
            )
            RichToolbarFab(
                PhantomIcons.Underline,
                "Underline",
                flags.underline,
                onToggleUnderline,
            )
            RichToolbarFab(
                PhantomIcons.Strikethrough,
                "Strikethrough",
                flags.strikethrough,
                onToggleStrikethrough,
            )
            // Wraps the menu button so the Popup below takes this Box's bounds as its anchor
            // rectangle.
            Box(contentAlignment = Alignment.TopStart) {
                // Passing menuExpanded highlights the button while the menu is open; tapping it
                // again only sets the flag to true.
                RichToolbarFab(
                    PhantomIcons.MoreVertical,
                    stringResource(R.string.cd_text_actions),
                    menuExpanded,
                    onClick = { menuExpanded = true },
                )
                if (menuExpanded) {
                    // Dismissing the popup only clears the flag, so no clipboard callback runs.
                    Popup(
                        popupPositionProvider = AboveAlignedEndPositionProvider,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Each handler clears menuExpanded before delegating, so the popup closes
                        // even if the callback does nothing.
                        ClipboardActionsMenu(
                            onCut = {
                                menuExpanded = false
                                onCut()
                            },
                            onCopy = {
                                menuExpanded = false
                                onCopy()
                            },
                            onPaste = {
                                menuExpanded = false
                                onPaste()
                            },
                            onSelectAll = {
                                menuExpanded = false
                                onSelectAll()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Aligns the popup's end with the anchor's right edge and places it 24px
 * above the anchor, clamped to the window's top-left corner.
 */
private val AboveAlignedEndPositionProvider = object : PopupPositionProvider {
    // Example: anchor right 500 and top 800 with a 360x400 popup give x = 140 and y = 376. With
    // anchor top 300, y would be -124 and is clamped to 0, so the popup can then overlap the
    // anchor.
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Raw pixels rather than dp, so the on-screen gap is smaller on denser screens.
        val gapPx = 24
        val x = anchorBounds.right - popupContentSize.width
        val y = anchorBounds.top - popupContentSize.height - gapPx
        return IntOffset(x.coerceAtLeast(0), y.coerceAtLeast(0))
    }
}

/**
 * Fixed-width rounded card listing Select all, Cut, Copy and Paste in that order, with a divider
 * between neighbouring rows; it only forwards taps.
 */
@Composable
internal fun ClipboardActionsMenu(
    onCut: () -> Unit,
    onCopy: () -> Unit,
    onPaste: () -> Unit,
    onSelectAll: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // The shadow comes before clip so it is drawn outside the rounded shape rather than cut off.
    // The clip keeps the fill and row press feedback inside the corners, and the border comes last
    // so it draws over the rows' edges.
    Box(
        modifier =
            Modifier
                .width(180.dp)
                .shadow(4.dp, Shapes.button)
                .clip(Shapes.button)
                .background(cs.surfaceContainerHigh)
                .border(2.dp, cs.outlineVariant, Shapes.button),
    ) {
        // Three dividers for four rows; any row added here needs its own divider to keep that
        // pattern.
        Column {
            ClipboardRow(stringResource(R.string.action_select_all), onSelectAll)
            ClipboardDivider()
            ClipboardRow(stringResource(R.string.action_cut), onCut)
            ClipboardDivider()
            ClipboardRow(stringResource(R.string.action_copy), onCopy)
            ClipboardDivider()
            ClipboardRow(stringResource(R.string.action_paste), onPaste)
        }
    }
}

@Composable
private fun ClipboardRow(
    label: String,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // hapticClickable comes before the padding, so the whole 44dp row, including its horizontal
    // inset, responds to taps.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .hapticClickable(onClick = onClick)
                .padding(horizontal = Spacing.gap16),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            color = cs.onSurface,
            style = PhantomTypography.actionButton,
        )
    }
}

@Composable
private fun ClipboardDivider() {
    val cs = MaterialTheme.colorScheme
    // A 1dp line in outlineVariant at 40% alpha, fainter than the menu's 2dp outer border in the
    // same colour.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(cs.outlineVariant.copy(alpha = 0.4f)),
    )
}
