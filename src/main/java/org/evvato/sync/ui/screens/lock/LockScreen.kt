/*
 * Renders a PIN lock screen driven by a view model's state flow. Numpad digits, clear and
 * backspace go to the view model, and the collected state sets the dot count, error text, shield
 * colour, attempt counter and cooldown timer. Each new shake timestamp in the state fires a reject
 * haptic and a shake animation whose current value offsets the PIN dots. The caller's onUnlock
 * runs only through the callback passed to the view model's onDigit, after a confirm haptic. The
 * column is registered as a haze source, and the same haze state is provided to descendants
 * through LocalHazeState.
 */
package org.evvato.sync.ui.screens.lock

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.R
import org.evvato.sync.ui.components.NetworkStatusBadge
import org.evvato.sync.ui.components.Numpad
import org.evvato.sync.ui.components.PinDots
import org.evvato.sync.ui.theme.Anim
import org.evvato.sync.ui.theme.LocalHazeState
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.glowShadow

@Composable
fun LockScreen(
    onUnlock: () -> Unit,
    viewModel: LockScreenViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen whenever the view model emits a new state, so every
    // element below reads a consistent snapshot.
    val state by viewModel.state.collectAsState()
    val scheme = MaterialTheme.colorScheme
    val colors = PhantomTheme.colors
    // The host view is used for haptic feedback both in the shake effect and in the unlock
    // callback given to the numpad.
    val view = LocalView.current
    val hazeState = rememberHazeState()
    // remember keeps a single Animatable across recompositions; it rests at 0, which PinDots
    // receives as a zero shake offset.
    val shakeAnim = remember { Animatable(0f) }

    // Trigger shake animation whenever a new shake timestamp arrives
    LaunchedEffect(state.shakeTimestamp) {
        // A timestamp of 0 or less means no rejection has happened, so the first composition
        // neither vibrates nor shakes. Because the effect is keyed on the timestamp, a newer value
        // cancels any running shake and starts it again.
        if (state.shakeTimestamp > 0) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the reject vibration play even when the user has
            // turned off haptic feedback system-wide.
            view.performHapticFeedback(
                android.view.HapticFeedbackConstants.REJECT,
                android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
            )
            // The target is 0 and the keyframes supply the intermediate offsets, so the dots
            // always settle back at rest once the animation finishes.
            shakeAnim.animateTo(
                0f,
                Anim.shakeKeyframes()
            )
        }
    }

    // Descendants that read LocalHazeState get the same state that the column below registers with
    // hazeSource.
    CompositionLocalProvider(LocalHazeState provides hazeState) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Network status badge at top
            NetworkStatusBadge(modifier = Modifier.padding(top = 32.dp))

            // Push content downward with flex spacer
            Spacer(modifier = Modifier.weight(1f))

            // Glowing shield icon — animates to green on success, red on failure
            val pinResult = state.pinResult
            // Transitions between colours over 200 ms. When pinResult returns to null, the shield
            // fades back to the theme's primary colour.
            val shieldColor by animateColorAsState(
                targetValue = when (pinResult) {
                    LockScreenViewModel.PinResult.SUCCESS -> colors.green
                    LockScreenViewModel.PinResult.FAILURE -> colors.red
                    null -> scheme.primary
                },
                animationSpec = tween(200),
                label = "shield_color"
            )
            // The glow uses the animated colour at 20% alpha and the fill uses it at 7% alpha, so
            // both follow the success or failure transition. The glow, clip and fill share a 22 dp
            // corner radius.
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .glowShadow(
                        color = shieldColor.copy(alpha = 0.2f),
                        blurRadius = 30.dp,
                        cornerRadius = 22.dp
                    )
                    .clip(RoundedCornerShape(22.dp))
                    .background(shieldColor.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    PhantomIcons.shield, contentDescription = stringResource(R.string.cd_shield),
                    modifier = Modifier.size(39.dp),
                    tint = shieldColor
                )
            }

            // This is one of three weight(1f) spacers, so leftover height is split equally above
            // the shield, below it and below the info row.
            Spacer(modifier = Modifier.weight(1f))

            // App title
            Text(
                stringResource(R.string.app_title),
                color = scheme.onSurface,
                style = PhantomTypography.appTitle
            )

            Spacer(modifier = Modifier.height(Spacing.gap16))

            // Subtitle
            Text(
                stringResource(R.string.enter_pin),
                color = scheme.onSurfaceVariant,
                style = PhantomTypography.uiLabel
            )

            Spacer(modifier = Modifier.height(Spacing.gap16))

            // PIN dots
            PinDots(
                enteredCount = state.pin.length,
                color = colors.green,
                shakeOffset = shakeAnim.value
            )

            // Fixed-height error zone avoids layout shift
            Box(
                modifier = Modifier
                    .height(48.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // isNullOrEmpty hides the text for both null and empty errors. The 48 dp box stays
                // in place either way, so the numpad does not move.
                if (!state.error.isNullOrEmpty()) {
                    Text(
                        text = state.error ?: "",
                        color = colors.red,
                        textAlign = TextAlign.Center,
                        style = PhantomTypography.caption
                    )
                }
            }

            // Numpad
            Numpad(
                onDigit = { digit ->
                    viewModel.onDigit(digit, onUnlock = {
                        view.performHapticFeedback(
                            android.view.HapticFeedbackConstants.CONFIRM,
                            android.view.HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                        )
                        onUnlock()
                    })
                },
                onClear = viewModel::onClear,
                onBackspace = viewModel::onBackspace,
                enabled = state.cooldownSeconds == 0
            )

            // The numpad above accepts input only while cooldownSeconds is 0, and the same value
            // drives the countdown shown below.
            Spacer(modifier = Modifier.height(Spacing.gap8))

            // Below-numpad info row (attempt counter or cooldown)
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // A cooldown takes precedence over the attempt counter. When neither applies, the
                // 40 dp box stays empty but keeps its height.
                when {
                    state.cooldownSeconds > 0 -> {
                        // For example, 125 seconds gives mins 2 and secs 5, shown as "2:05"; 45
                        // seconds gives mins 0, so it is shown as plain "45".
                        val mins = state.cooldownSeconds / 60
                        val secs = state.cooldownSeconds % 60
                        Text(
                            text = if (mins > 0) "%d:%02d".format(mins, secs) else "${state.cooldownSeconds}",
                            color = colors.red,
                            textAlign = TextAlign.Center,
                            style = PhantomTypography.mono.copy(
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                    // The attempt count appears only when there is no active cooldown and at least
                    // one attempt has been recorded.
                    state.attempts > 0 -> {
                        Text(
                            text = stringResource(R.string.attempt_count, state.attempts),
                            color = scheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            style = PhantomTypography.caption
                        )
                    }
                }
            }

            // The bottom spacer balances the two above it, keeping the content block vertically
            // spread rather than pinned to the bottom.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
