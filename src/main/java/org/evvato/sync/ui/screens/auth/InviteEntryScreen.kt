/*
 * Draws the invite-code entry screen and forwards user input to an InviteEntryViewModel. Typed
 * text is cut down to at most nine digits and passed to onCodeChange. The view model's state comes
 * back through collectAsState and drives the field, the check mark, the error box and the verify
 * button. The content column is the haze source, and a bottom overlay blurs it through the same
 * hazeState, so both must use one remembered instance.
 */
package org.evvato.sync.ui.screens.auth

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.R
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.TopBar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * onBack goes straight to TopBar, while onVerified is not called here but handed to
 * viewModel.verify on each button click; the default viewModel comes from Hilt for the current
 * navigation entry.
 */
@Composable
fun InviteEntryScreen(
    onBack: () -> Unit,
    onVerified: () -> Unit,
    viewModel: InviteEntryViewModel = hiltViewModel(),
) {
    val c = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // Each new state emission recomposes the screen, and the code, error and isLoading fields it
    // carries decide everything shown below.
    val state by viewModel.state.collectAsState()
    // Invite codes are nine digits long.
    val isValidInput = state.code.length == 9
    // The prefix, the field and the placeholder all use this style, so their glyphs share one size
    // and weight and line up in the row.
    val monoLarge = PhantomTypography.mono.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )

    // When isValidInput flips, the border fades between primary and outlineVariant over 200 ms
    // instead of jumping.
    val borderColor by animateColorAsState(
        targetValue = if (isValidInput) c.primary else c.outlineVariant,
        animationSpec = tween(200),
        label = "border",
    )

    val hazeState = rememberHazeState()
    // This inset is used twice: as the spacer under the button, so content ends above the bottom
    // bar, and as the height of the bar's filler box.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // The bottom bar is declared after the content box, so it draws on top of it.
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxSize()
                .hazeSource(hazeState),
        ) {
            Column(Modifier.fillMaxSize()) {
                TopBar("", onBack)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp, vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This is a fixed 56 dp badge with a translucent primary fill and border
                    // around the key icon.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(Shapes.medium)
                            .background(c.primary.withHexAlpha(0x15))
                            .border(1.dp, c.primary.withHexAlpha(0x30), Shapes.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = PhantomIcons.Key,
                            contentDescription = stringResource(R.string.cd_key),
                            modifier = Modifier.size(Spacing.iconLarge),
                            tint = c.primary,
                        )
                    }

                    Spacer(Modifier.height(Spacing.gap20))

                    Text(
                        text = stringResource(R.string.invite_instruction),
                        style = PhantomTypography.subtitle,
                        color = c.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp,
                    )

                    Spacer(Modifier.height(Spacing.gap20))

                    // The row is capped at 300 dp, the same cap as the error box and the button,
                    // so the three stay the same width on wide screens.
                    Row(
                        modifier = Modifier
                            .widthIn(max = 300.dp)
                            .fillMaxWidth()
                            .clip(Shapes.medium)
                            .background(c.surfaceContainer.copy(alpha = 0.7f))
                            .border(1.dp, borderColor, Shapes.medium)
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = stringResource(R.string.invite_prefix),
                            color = c.onSurfaceVariant,
                            style = monoLarge,
                        )

                        // The field shows state.code, so its text changes only once the view model
                        // updates state. Pasting "123-456-7890" leaves the digits 1234567890, and
                        // take(9) stores "123456789". A non-digit keystroke produces the old
                        // string again. InviteCodeTransformation changes only how the text is
                        // displayed; the stored value stays raw digits.
                        BasicTextField(
                            value = state.code,
                            onValueChange = { raw ->
                                viewModel.onCodeChange(
                                    raw.filter { it.isDigit() }.take(9)
                                )
                            },
                            modifier = Modifier.weight(1f),
                            textStyle = monoLarge.copy(
                                color = c.onSurface,
                                letterSpacing = 0.08.em,
                            ),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                            ),
                            singleLine = true,
                            visualTransformation = InviteCodeTransformation,
                            cursorBrush = SolidColor(c.primary),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder sits under innerTextField in the same box
                                    // and shows only while no digit is stored. It uses the same
                                    // letter spacing as the field, so it lines up with the text
                                    // that replaces it.
                                    if (state.code.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.invite_placeholder),
                                            color = c.onSurfaceVariant,
                                            style = monoLarge.copy(
                                                letterSpacing = 0.08.em,
                                            ),
                                        )
                                    }
                                    innerTextField()
                                }
                            },
                        )

                        // The check mark appears under the same nine-digit condition that enables
                        // the button.
                        if (isValidInput) {
                            Text(
                                text = "\u2713",
                                color = phantom.green,
                                style = PhantomTypography.mono.copy(fontSize = 20.sp),
                            )
                        }
                    }

                    Spacer(Modifier.height(Spacing.gap8))

                    Text(
                        text = stringResource(R.string.invite_format_hint),
                        style = PhantomTypography.monoSmall,
                        color = c.onSurfaceVariant,
                    )

                    // The error box is added only when state.error is non-null, and the !! below
                    // reads it inside this check.
                    if (state.error != null) {
                        Spacer(Modifier.height(Spacing.gap8))
                        Box(
                            Modifier
                                .widthIn(max = 300.dp)
                                .fillMaxWidth()
                                .clip(Shapes.small)
                                .background(phantom.redDim)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Text(
                                text = state.error!!,
                                modifier = Modifier.fillMaxWidth(),
                                style = PhantomTypography.subtitle,
                                color = phantom.red,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    Spacer(Modifier.height(Spacing.gap20))

                    // While isLoading is true the label switches to the verifying text and the
                    // button is disabled, so repeated taps cannot start a second verify. When the
                    // code is incomplete the button is disabled as well and gets a null accent.
                    CtaButton(
                        text = stringResource(
                            if (state.isLoading) R.string.verifying else R.string.verify_invite
                        ),
                        enabled = isValidInput && !state.isLoading,
                        accentColor = if (isValidInput) phantom.green else null,
                        onClick = { viewModel.verify(onVerified) },
                        modifier = Modifier.widthIn(max = 300.dp),
                    )

                    // The extra 7 dp keeps the button clear of the glow divider that sits on top
                    // of the content.
                    Spacer(Modifier.height(navBarBottom + 7.dp))
                }
            }
        }

        // This overlay is pinned to the bottom and, through phantomBarHaze and the shared
        // hazeState, blurs whatever content lies beneath it.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme),
        ) {
            // The divider marks the top edge of the bar, and the box under it fills exactly the
            // navigation-bar inset; when that inset is zero the box has no height and only the
            // divider shows.
            GlowDivider(bottomPosition = true)
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(navBarBottom),
            )
        }
    }
}
