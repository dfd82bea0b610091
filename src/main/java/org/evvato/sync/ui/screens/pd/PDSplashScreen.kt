/*
 * Renders a scrolling onboarding page about PIN setup, with a fixed bar pinned to the bottom edge
 * on top of it. The scrolling content is marked as a haze source, and the bottom bar receives the
 * same haze state through phantomBarHaze, so both depend on one state object that survives
 * recomposition. PDSplashScreen builds the page from string resources and three PinModeCard rows,
 * which differ only in icon, strings and color pair. The set-up button calls onContinue, and a
 * back button appears only when onBack is non-null. The navigation-bar inset is used twice: as
 * trailing scroll space and as the height of the bar.
 */
package org.evvato.sync.ui.screens.pd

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.GhostButton
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.glowShadow
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * Onboarding screen introducing the duress PIN system.
 * Explains the three PIN modes.
 */
@Composable
fun PDSplashScreen(onBack: (() -> Unit)? = null, onContinue: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    // The same instance must reach both hazeSource and phantomBarHaze; creating a second state
    // would leave the bar with no content linked to it.
    val hazeState = rememberHazeState()
    // This is the bottom inset of the system navigation bar. For example, a 48.dp inset adds 48.dp
    // of blank space at the end of the scroll and makes the bar 48.dp tall plus its divider.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The children stack in declaration order, so the bar declared after the content is drawn on
    // top of it.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().hazeSource(state = hazeState)) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives this column all the height the parent Column has left, and
                // verticalScroll lets taller content scroll. Arrangement.Center only has a visible
                // effect when the content is shorter than that height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 28.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Shield icon
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .glowShadow(phantom.green.copy(alpha = 0.2f), 30.dp, 18.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(phantom.green.copy(alpha = 0.07f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The description is null because the title text right below conveys the
                        // meaning.
                        Icon(
                            imageVector = PhantomIcons.shield,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = phantom.green,
                        )
                    }

                    Spacer(modifier = Modifier.height(Spacing.gap16))

                    Text(
                        text = stringResource(R.string.pd_title),
                        style = PhantomTypography.mono.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold),
                        color = colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        letterSpacing = 0.06.em,
                    )

                    // The subtitle is read before the check, so an empty resource value hides the
                    // whole Text, including its 4.dp top padding, leaving no gap.
                    val pdSubtitle = stringResource(R.string.pd_subtitle)
                    if (pdSubtitle.isNotEmpty()) {
                        Text(
                            text = pdSubtitle,
                            style = PhantomTypography.uiLabel,
                            color = colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }

                    Spacer(modifier = Modifier.height(Spacing.gap16))

                    Text(
                        text = stringResource(R.string.pd_description),
                        style = PhantomTypography.uiLabel,
                        color = colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.8.sp,
                    )

                    Spacer(modifier = Modifier.height(Spacing.gap20))

                    // Pin mode cards
                    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each card gets a base color, used for the border, icon tile, icon and
                        // title, and a dim color, used only for the card background.
                        PinModeCard(
                            icon = PhantomIcons.key,
                            title = stringResource(R.string.pin_master),
                            description = stringResource(R.string.pin_primary_desc),
                            color = phantom.green,
                            dimColor = phantom.greenDim,
                        )
                        PinModeCard(
                            icon = PhantomIcons.users,
                            title = stringResource(R.string.pin_guest),
                            description = stringResource(R.string.pin_guest_desc),
                            color = phantom.orange,
                            dimColor = phantom.orangeDim,
                        )
                        PinModeCard(
                            icon = PhantomIcons.lock,
                            title = stringResource(R.string.pin_duress),
                            description = stringResource(R.string.pin_duress_desc),
                            color = phantom.red,
                            dimColor = phantom.redDim,
                        )
                    }

                    Spacer(modifier = Modifier.height(Spacing.gap20))

                    Text(
                        text = stringResource(R.string.pd_note),
                        style = PhantomTypography.caption,
                        color = colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.5.sp,
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // onContinue is passed through unchanged; this screen holds no state that the
                    // callback needs.
                    CtaButton(
                        text = stringResource(R.string.set_up),
                        onClick = onContinue,
                    )

                    // When onBack is null, both the 12.dp gap and the button are skipped, so the
                    // set-up button becomes the last control before the inset spacer.
                    if (onBack != null) {
                    Spacer(modifier = Modifier.height(Spacing.gap12))
                    GhostButton(
                        text = stringResource(R.string.cd_back),
                        onClick = onBack,
                    )
                    }

                    // Bottom bar spacer
                    Spacer(modifier = Modifier.height(navBarBottom))
                }
            }
        }

        // Hazed bottom bar drawn over the scrolling content
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme),
        ) {
            // The divider sits above an empty box, so the bar covers the navigation-bar area plus
            // the divider's own height.
            GlowDivider(bottomPosition = true)
            // With a zero inset this box has no height and the bar shrinks to the divider alone.
            Box(Modifier.fillMaxWidth().height(navBarBottom))
        }
    }
}

/**
 * Draws one mode as a row: a tinted icon tile on the left, and the title above the description on
 * the right. It reads only the colors and strings passed in, plus the theme's onSurfaceVariant.
 */
@Composable
private fun PinModeCard(
    icon: ImageVector,
    title: String,
    description: String,
    color: Color,
    dimColor: Color,
) {
    val colorScheme = MaterialTheme.colorScheme
    // clip comes before background so the fill follows the rounded corners of Shapes.medium. The
    // border uses the same shape, and the padding is applied after the border, so the content sits
    // inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.medium)
            .background(dimColor)
            .border(1.dp, color.withHexAlpha(40), Shapes.medium)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 40.dp tile keeps every card's icon column the same width, whatever the title
        // or description length.
        Box(
            modifier = Modifier.size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(color.withHexAlpha(21)),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike the decorative shield above, this icon is described with the title, so a
            // screen reader announces the mode name for it.
            Icon(
                imageVector = icon,
                contentDescription = title,
                tint = color,
                modifier = Modifier.size(Spacing.circleButtonIconLarge),
            )
        }

        // weight(1f) gives the text column the width left after the 40.dp tile and the 12.dp gap,
        // so a long description wraps instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // The title takes the mode's base color, while the description below uses the neutral
            // onSurfaceVariant, so only the heading carries the mode's color.
            Text(
                text = title,
                style = PhantomTypography.actionButton,
                color = color,
            )
            Text(
                text = description,
                style = PhantomTypography.caption,
                color = colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
