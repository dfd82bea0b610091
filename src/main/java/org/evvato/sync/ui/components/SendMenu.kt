/*
 * Shows a popup of send choices, each of which calls onSelect with a fixed pair of lifetime in
 * milliseconds and burn-on-read flag. Tapping the full-screen backdrop calls onDismiss instead.
 * SendMenu builds the fixed list of five rows and the two dividers. Each row is drawn by
 * SendMenuItem, which passes its tap straight to the lambda it was handed. The popup holds no
 * state of its own; callers decide when it is shown and what a selection means.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes

/**
 * Send-options popup.
 *
 * Layout:
 *  - Item 0: Burn on read. Styled with colorScheme.primary.
 *  - Items 1–3: Self-destruct in 10m / 1h / 24h. Styled with the phantom orange color.
 *  - Item 4: No timer. Muted label.
 *
 * The three groups are separated by 1 dp rules.
 */
@Composable
fun SendMenu(
    onSelect: (ttlMs: Long, burnOnRead: Boolean) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once here so that every row and divider in this composition uses the same scheme
    // values.
    val colorScheme = MaterialTheme.colorScheme
    // Supplies the orange used only for the three timed rows, keeping them visually apart from the
    // burn and no-timer rows.
    val phantom = PhantomTheme.colors

    // Called with a constant true on every composition of the menu, so the flag never varies
    // inside this function.
    HideImeWhenVisible(true)

    // Full-screen transparent scrim — dismisses on outside tap
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomEnd
    ) {
        // Panel with a disabled no-op clickable
        Box(
            modifier = modifier
                .width(200.dp)
                .clip(Shapes.medium)
                .background(colorScheme.surfaceContainer)
                .border(1.dp, colorScheme.outlineVariant, Shapes.medium)
                .clickable(enabled = false, onClick = {})
                .padding(vertical = 6.dp)
        ) {
            // Row order fixes the callback pairs: burn gives (0, true), then 10m, 1h and 24h give
            // (600_000, false), (3_600_000, false) and (86_400_000, false), and no timer gives (0,
            // false). A ttl of 0 alone does not tell burn from no timer, so receivers must check
            // the flag. Each onClick is wrapped in remember(select), so the same lambda instance
            // is reused across recompositions until the caller passes a different onSelect.
            Column {
                // ── Item 0: Burn on read ──────────────────────────────────────────────
                SendMenuItem(
                    icon = {
                        Icon(
                            imageVector = PhantomIcons.eye,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colorScheme.primary
                        )
                    },
                    label = stringResource(R.string.burn_on_read),
                    labelColor = colorScheme.primary,
                    onClick = onSelect.let { select -> remember(select) { { select(0L, true) } } }
                )

                // Subtle separator between burn and timer group
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 1.dp)
                        .height(1.dp)
                        .background(colorScheme.primary.copy(alpha = 0.07f))
                )

                // ── Items 1–3: Timed self-destruct ────────────────────────────────────
                SendMenuItem(
                    icon = {
                        Icon(
                            imageVector = PhantomIcons.timer,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = phantom.orange
                        )
                    },
                    label = stringResource(R.string.ttl_10m),
                    labelColor = phantom.orange,
                    onClick = onSelect.let { select -> remember(select) { { select(10L * 60_000L, false) } } }
                )
                // One hour is 60 × 60_000 = 3_600_000 ms.
                SendMenuItem(
                    icon = {
                        Icon(
                            imageVector = PhantomIcons.timer,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = phantom.orange
                        )
                    },
                    label = stringResource(R.string.ttl_1h),
                    labelColor = phantom.orange,
                    onClick = onSelect.let { select -> remember(select) { { select(60L * 60_000L, false) } } }
                )
                // Twenty-four hours is 24 × 60 × 60_000 = 86_400_000 ms. The L suffixes keep the
                // product a Long, which matches the ttlMs parameter.
                SendMenuItem(
                    icon = {
                        Icon(
                            imageVector = PhantomIcons.timer,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = phantom.orange
                        )
                    },
                    label = stringResource(R.string.ttl_24h),
                    labelColor = phantom.orange,
                    onClick = onSelect.let { select -> remember(select) { { select(24L * 60L * 60_000L, false) } } }
                )

                // Subtle separator between timer group and no-timer
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 1.dp)
                        .height(1.dp)
                        .background(colorScheme.primary.copy(alpha = 0.07f))
                )

                // ── Item 4: No timer (muted) ──────────────────────────────────────────
                SendMenuItem(
                    icon = {
                        Icon(
                            imageVector = PhantomIcons.send,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = colorScheme.onSurfaceVariant
                        )
                    },
                    label = stringResource(R.string.no_timer),
                    labelColor = colorScheme.onSurfaceVariant,
                    onClick = onSelect.let { select -> remember(select) { { select(0L, false) } } }
                )
            }
        }
    }
}

/**
 * Draws one tappable menu row made of a caller-supplied icon followed by a coloured label. All
 * styling choices except spacing and typography come from the caller, so SendMenu alone decides
 * each row's look and action.
 */
@Composable
private fun SendMenuItem(
    icon: @Composable () -> Unit,
    label: String,
    labelColor: Color,
    onClick: () -> Unit
) {
    // The row fills the panel's width, so a tap anywhere across the 200 dp panel selects it.
    // hapticClickable comes before padding in the chain, so the padded margin is inside the tap
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hapticClickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon slot is invoked inside the Row, so it gets the 10 dp spacing and vertical
        // centring. Its size and tint are set by the caller, which uses 14 dp icons.
        icon()
        // The colour comes from labelColor and overrides whatever colour the shared bodyText style
        // might carry, so each group keeps its own tint.
        Text(
            text = label,
            color = labelColor,
            style = PhantomTypography.bodyText
        )
    }
}
