/*
 * Drives a three-step PIN setup flow, using the view model's state to choose which step to draw
 * and how to draw it. All state lives in PDSetupViewModel: the current step, the digits entered,
 * the confirming flag, the error text, the registering flag and a shake timestamp. The screen only
 * collects that state and renders it. Numpad presses go back to the view model, and each digit
 * press carries onComplete, so the view model decides when the flow ends. The content column is
 * the haze source, and a footer bar overlaid at the bottom blurs it.
 */
package org.evvato.sync.ui.screens.pd

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.R
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.Numpad
import org.evvato.sync.ui.components.PinDots
import org.evvato.sync.ui.theme.Anim
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.glowShadow
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * onComplete is never called directly here; it is handed to every onDigit call. The default view
 * model comes from Hilt, scoped to the current navigation destination.
 */
@Composable
fun PDSetupScreen(
    onComplete: () -> Unit,
    viewModel: PDSetupViewModel = hiltViewModel(),
) {
    val phantom = PhantomTheme.colors
    val colorScheme = MaterialTheme.colorScheme
    val hazeState = rememberHazeState()
    // The bottom navigation-bar inset height, reused as the footer's spacer so the divider sits
    // just above the system bar while the haze still covers the area behind it.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Each new emission from the view model's state flow recomposes the screen.
    val state by viewModel.state.collectAsState()

    // Shake animation — keyed on shakeTimestamp so each new shake re-triggers
    val shakeOffset = remember { Animatable(0f) }
    // The guard skips the initial 0L value, so nothing shakes on first composition. The target is
    // 0f, so the dots always come back to rest; any sideways movement comes from the keyframes
    // spec.
    LaunchedEffect(state.shakeTimestamp) {
        if (state.shakeTimestamp > 0L) shakeOffset.animateTo(0f, Anim.shakeKeyframes())
    }

    // Any step other than 0 or 1 falls into the else branch, so step 2, or any larger value, shows
    // the third icon, title and red color.
    val stepConfig = when (state.currentStep) {
        0 -> StepConfig(
            PhantomIcons.key,
            stringResource(R.string.pin_master),
            stringResource(R.string.primary_pin_subtitle),
            phantom.green,
        )

        1 -> StepConfig(
            PhantomIcons.users,
            stringResource(R.string.pin_guest),
            stringResource(R.string.guest_pin_subtitle),
            phantom.orange,
        )

        else -> StepConfig(
            PhantomIcons.lock,
            stringResource(R.string.pin_duress),
            stringResource(R.string.duress_pin_subtitle),
            phantom.red,
        )
    }

    // The TopStart root Box lets the footer Column overlay the content instead of being stacked
    // below it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── Step indicators ────────────────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Exactly three bars are drawn, whatever the step value. Their colors must stay in
                // step with the colors chosen in stepConfig.
                repeat(3) { step ->
                    val color = when (step) {
                        0 -> phantom.green; 1 -> phantom.orange; else -> phantom.red
                    }
                    // Example with currentStep = 1: bar 0 is done and gets full green; bar 1 is
                    // active, 40dp wide and orange at 0x66 alpha; bar 2 is neither and gets the
                    // outline color at 24dp.
                    val isActive = step == state.currentStep
                    val isDone = step < state.currentStep
                    Box(
                        modifier = Modifier
                            .width(if (isActive) 40.dp else 24.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(
                                when {
                                    isDone -> color
                                    isActive -> color.withHexAlpha(0x66)
                                    else -> colorScheme.outline
                                }
                            ),
                    )
                }
            }

            // This weight spacer and the one closing the column share the leftover height equally,
            // which centers the icon-to-badges block vertically.
            Spacer(Modifier.weight(1f))

            // ── Icon ───────────────────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .glowShadow(stepConfig.color.copy(alpha = 0.2f), 20.dp, 15.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(stepConfig.color.copy(alpha = 0.07f)),
                contentAlignment = Alignment.Center,
            ) {
                // The step title doubles as the icon's accessibility description.
                Icon(stepConfig.icon, contentDescription = stepConfig.title, modifier = Modifier.size(26.dp), tint = stepConfig.color)
            }

            Spacer(Modifier.height(Spacing.gap16))

            // ── Title ──────────────────────────────────────────────────────────────
            Text(
                text = if (state.isConfirming) stringResource(R.string.confirm) else stepConfig.title,
                color = stepConfig.color,
                style = PhantomTypography.mono.copy(
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
                letterSpacing = 0.06.em,
            )
            // While isConfirming is true, the title and subtitle switch to the confirm and repeat
            // texts, but the icon and color stay those of the current step.
            Spacer(Modifier.height(Spacing.gap16))

            // ── Subtitle ───────────────────────────────────────────────────────────
            Text(
                text = if (state.isConfirming) stringResource(R.string.repeat_pin) else stepConfig.subtitle,
                color = colorScheme.onSurfaceVariant,
                style = PhantomTypography.uiLabel,
            )
            Spacer(Modifier.height(Spacing.gap16))

            // ── PIN dots ──────────────────────────────────────────────────────────
            PinDots(state.pin.length, color = stepConfig.color, shakeOffset = shakeOffset.value)

            // A fixed 48dp slot holds space for the error, so showing or clearing a message never
            // shifts the numpad up or down.
            Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                // Both a null error and an empty string leave the slot blank.
                if (!state.error.isNullOrEmpty()) {
                    Text(state.error ?: "", color = phantom.red, textAlign = TextAlign.Center, style = PhantomTypography.caption)
                }
            }

            // ── Numpad ────────────────────────────────────────────────────────────
            Numpad(
                onDigit = { viewModel.onDigit(it, onComplete) },
                onClear = viewModel::onClear,
                onBackspace = viewModel::onBackspace,
            )

            // Small fixed gaps keep the numpad, the registering label and the badges at constant
            // distances.
            Spacer(Modifier.height(Spacing.gap8))

            // ── Registering status ────────────────────────────────────────────────
            Box(Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.Center) {
                // The label sits in a fixed 20dp box, so toggling isRegistering does not move the
                // layout.
                if (state.isRegistering) {
                    Text(
                        stringResource(R.string.registering),
                        color = colorScheme.primary,
                        textAlign = TextAlign.Center,
                        style = PhantomTypography.caption,
                    )
                }
            }

            Spacer(Modifier.height(Spacing.gap8))

            // ── Configured steps ──────────────────────────────────────────────────
            Box(Modifier.fillMaxWidth().height(28.dp), contentAlignment = Alignment.Center) {
                // The badges show which earlier steps are finished, inside a fixed 28dp slot.
                // Example: at step 1 only the first badge shows; at step 2 both show. Step 0
                // leaves the slot empty.
                if (state.currentStep > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (state.currentStep > 0) {
                            ConfiguredBadge(stringResource(R.string.pin_master), phantom.green)
                        }
                        if (state.currentStep > 1) {
                            ConfiguredBadge(stringResource(R.string.pin_guest), phantom.orange)
                        }
                    }
                }
            }

            // This is the second of the paired weight spacers.
            Spacer(Modifier.weight(1f))
        } // end content Column

        // ── Haze footer bar anchored at the bottom ────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).phantomBarHaze(hazeState, colorScheme),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The footer draws a divider over the hazed strip at the bottom of the screen.
            GlowDivider(bottomPosition = true)
            // An empty box as tall as the navigation-bar inset, so the footer's haze reaches the
            // screen edge.
            Box(Modifier.fillMaxWidth().height(navBarBottom))
        }
    } // end root Box
}

/**
 * Draws a small rounded badge with a check mark and a title, both tinted with the given color. The
 * background and border use the same color at low hex alphas (0x15 and 0x30), so the badge stays
 * faint next to the active step's full-strength color.
 */
@Composable
private fun ConfiguredBadge(title: String, color: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.withHexAlpha(0x15))
            .border(1.dp, color.withHexAlpha(0x30), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check glyph is shrunk to 9sp so it sits smaller than the caption-sized title beside
        // it.
        Text("✓", color = color, style = PhantomTypography.caption.copy(fontSize = 9.sp))
        Text(title, color = color, style = PhantomTypography.caption)
    }
}
