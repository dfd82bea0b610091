/*
 * Shows a full-screen notice with a shield badge, a title, a subtitle, a Retry button and a hint,
 * all text coming from string resources. Tapping Retry sets a local flag and then calls onRetry.
 * The flag disables the button and swaps its label for a spinner. A launched effect keyed on that
 * flag clears it after three seconds, whatever onRetry does. The private helper at the end chooses
 * what goes inside the button.
 */
package org.evvato.sync.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

@Composable
fun RegionBlockedScreen(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These are read from the theme in effect where this composable is called, before the
    // PhantomTheme block below wraps the content, so every later use of colorScheme refers to
    // these captured values.
    val colorScheme = MaterialTheme.colorScheme
    val colors = PhantomTheme.colors
    // Held with remember, not rememberSaveable, so the flag starts over as false whenever this
    // screen re-enters composition or the activity is recreated.
    var isRetrying by remember { mutableStateOf(false) }

    // Re-enable the retry button three seconds after a retry was started
    LaunchedEffect(isRetrying) {
        // The effect restarts on every change of the flag. A tap sets it true, so the block waits
        // 3000 ms and then sets it false. That restarts the effect once more, and this branch then
        // skips it. No further tap can restart the timer, because the button stays disabled while
        // the flag is true.
        if (isRetrying) {
            // If the screen leaves composition during the wait, the coroutine is cancelled and the
            // reset below never runs.
            kotlinx.coroutines.delay(3000L)
            isRetrying = false
        }
    }

    PhantomTheme {
        // The gradient runs top to bottom through three stops, with the theme background as the
        // middle stop.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0A2E1F),
                            colorScheme.background,
                            Color(0xFF0C1629),
                        ),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 64 dp rounded badge centers a 28 dp icon. With a null contentDescription,
                // accessibility services skip the icon and rely on the title text.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(colors.redDim, Shapes.large),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        PhantomIcons.shield,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = colors.red,
                    )
                }

                Text(
                    text = stringResource(R.string.region_blocked_title),
                    color = colorScheme.onSurface,
                    lineHeight = 26.sp,
                    textAlign = TextAlign.Center,
                    style = PhantomTypography.bodyText.copy(
                        fontSize = 18.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    ),
                )

                Text(
                    text = stringResource(R.string.region_blocked_subtitle),
                    color = colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                    style = PhantomTypography.uiLabel,
                )

                // The 20 dp spacedBy gap applies on both sides of this spacer, so the space above
                // the button is 20 dp + gap12 + 20 dp.
                Spacer(Modifier.height(Spacing.gap12))

                // The flag is set before onRetry is invoked, and onRetry runs synchronously inside
                // the click handler on the UI thread.
                Button(
                    onClick = {
                        isRetrying = true
                        onRetry()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !isRetrying,
                    shape = Shapes.medium,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorScheme.primary,
                        contentColor = Color.White,
                        disabledContainerColor = colorScheme.primary.copy(alpha = 0.07f),
                        disabledContentColor = colorScheme.onSurfaceVariant,
                    ),
                ) {
                    RegionBlockedScreenButtonContent(isRetrying = isRetrying)
                }

                Text(
                    text = stringResource(R.string.region_blocked_hint),
                    color = colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = PhantomTypography.caption,
                )
            }
        }
    }
}

/** The Retry label, or a small spinner while a retry is running. */
@Composable
private fun RegionBlockedScreenButtonContent(isRetrying: Boolean) {
    if (isRetrying) {
        // The 20 dp spinner fits inside the 48 dp button. Its color matches the button's disabled
        // content color, so it looks the same as the text it replaces.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        Text(text = stringResource(R.string.region_blocked_retry), style = PhantomTypography.actionButton)
    }
}
