/*
 * Builds the welcome screen as a centered column over a faint radial glow. From top to bottom it
 * shows a pulsing shield icon, the title and tagline, a fixed 2×4 language grid and three stacked
 * actions. The content box is registered as a haze source, and a bottom overlay drawn after it
 * blurs whatever scrolls beneath it through phantomBarHaze on the same hazeState. The language
 * choice lives in local state seeded from LocaleManager, and each tap also asks LocaleManager to
 * apply that locale to the host Activity when one can be found. Navigation is not handled here:
 * the three caller-supplied callbacks handle it, and onMigrateClick defaults to doing nothing.
 */
package org.evvato.sync.ui.screens.auth

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.LocaleManager
import org.evvato.sync.R
import org.evvato.sync.ui.components.GlowDivider
import org.evvato.sync.ui.components.NetworkStatusBadge
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.theme.Anim
import org.evvato.sync.ui.theme.glowShadow
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomBarHaze
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

@Composable
fun WelcomeScreen(
    onLoginClick: () -> Unit,
    onHowItWorks: () -> Unit,
    onMigrateClick: () -> Unit = {},
) {
    // The scheme is captured here because the drawBehind lambda below runs in a draw scope, where
    // the @Composable MaterialTheme.colorScheme getter cannot be read.
    val colorScheme = MaterialTheme.colorScheme
    val colors = PhantomTheme.colors
    val context = LocalContext.current

    // Unwraps ContextWrapper layers until an Activity turns up; if the chain ends on a non-wrapper
    // that is not an Activity, the result is null. It is keyed on context, so it is recomputed
    // only when the local context changes.
    val activity = remember(context) {
        var ctx: Context = context
        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        ctx as? Activity
    }

    // The saved language is read once per time this screen enters composition, because this
    // remember has no key; selectedLang starts from it and then follows taps.
    val currentLang = remember { LocaleManager.getSavedLanguage(context) }
    var selectedLang by remember { mutableStateOf(currentLang) }
    // The grid reads this list by row * 4 + col for indexes 0 to 7, so it must hold exactly eight
    // pairs in display order. A ninth entry would never be shown, and fewer than eight would throw
    // IndexOutOfBoundsException. The second element of each pair is shown verbatim as the cell
    // label.
    val languages = listOf("en" to "EN", "ru" to "RU", "es" to "ES", "fr" to "FR", "tr" to "TR", "zh" to "中文", "fa" to "فارسی", "ar" to "العربية")
    val hazeState = rememberHazeState()

    // The bottom inset is used twice: for the last spacer in the content column, so the final
    // action clears the bar, and for the height of the box under the divider, so the overlay
    // covers the navigation bar area.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Pulse animation for holocron icon
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Alpha runs from 0.4 to 1 and back, one PULSE_MS per direction. The scale animation below
    // shares this transition and the same spec, so the ring grows as it brightens.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(Anim.PULSE_MS, easing = Anim.ease),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_alpha"
    )
    // Scale peaks at 1.04, so the 84dp ring grows to about 87.4dp at the top of each pulse.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(Anim.PULSE_MS, easing = Anim.ease),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    // Children stack in order: the content box is drawn first and the bottom divider column is
    // drawn over it, so the overlay sits on top of the haze source it blurs.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // ── Content + haze source ──
        Box(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState),
            contentAlignment = Alignment.Center,
        ) {
            // Background radial glow
            Box(
                modifier = Modifier
                    .size(300.dp)
                    .alpha(0.3f)
                    .drawBehind {
                        // Half the width makes the circle fill the 300dp box, a radius of 150dp.
                        // The colour falls to transparent at 70% of that radius, about 105dp from
                        // the centre. Combined with the box's 0.3 alpha, the peak tint is roughly
                        // 0.2 × 0.3 = 0.06 opacity.
                        drawCircle(
                            brush = Brush.radialGradient(
                                0.0f to colorScheme.primary.copy(alpha = 0.2f),
                                0.7f to Color.Transparent,
                                center = center,
                                radius = size.width / 2,
                            ),
                            radius = size.width / 2,
                        )
                    },
            )

            // ── Network status badge at top ──
            NetworkStatusBadge(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp),
            )

            // ── Main content column ──
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Holocron icon with pulsing ring ──
                Box(
                    contentAlignment = Alignment.Center,
                ) {
                    // Pulsing ring
                    Box(
                        modifier = Modifier
                            .size(84.dp)
                            .scale(pulseScale)
                            .alpha(pulseAlpha)
                            .border(2.dp, MaterialTheme.colorScheme.primary, Shapes.pill),
                    )
                    // Icon box
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .glowShadow(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                                40.dp,
                                20.dp,
                            )
                            .clip(Shapes.pill)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 80dp icon box inside the 84dp ring leaves a 2dp gap on each side at
                        // rest, so the 2dp border sits just outside the filled circle.
                        Icon(
                            PhantomIcons.shield,
                            contentDescription = stringResource(R.string.cd_shield),
                            modifier = Modifier.size(36.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }

                // This gives a fixed 40dp gap between the icon cluster and the title.
                Spacer(Modifier.height(24.dp + 16.dp))

                // ── APP TITLE ──
                Box(
                    modifier = Modifier.height(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.app_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        style = PhantomTypography.monoTitle)
                }

                // ── Tagline ──
                Box(
                    modifier = Modifier.height(80.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Kotlin's uppercase() uses the root locale, so the casing does not follow the
                    // selected language's rules. The fixed 80dp box keeps the layout stable while
                    // the single line ellipsizes if it is too long.
                    Text(
                        text = stringResource(R.string.tagline).uppercase(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        letterSpacing = 0.15.em,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = PhantomTypography.caption,
                    )
                }

                // ── Language Switcher (2×4 grid) ──
                // Force LTR regardless of device locale
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // Because LTR is forced, the fa and ar cells keep the same grid positions
                    // after one of them is chosen, rather than mirroring. The 320dp cap stops the
                    // cells from stretching on wide screens.
                    Column(
                        modifier = Modifier.widthIn(max = 320.dp).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Rows 0..1 and columns 0..3 cover indexes 0 to 7. For example, row 1,
                        // column 2 gives 1 * 4 + 2 = 6, which is the "fa" pair.
                        for (row in 0..1) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (col in 0..3) {
                                    val idx = row * 4 + col
                                    val (code, label) = languages[idx]
                                    val isActive = code == selectedLang

                                    // weight(1f) splits each row equally. At the 320dp cap, three
                                    // 8dp gaps leave 296dp, so each cell is 74dp wide. The border
                                    // colour is the only highlight besides the label colour.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .height(48.dp)
                                            .clip(Shapes.medium)
                                            .background(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.7f))
                                            .border(
                                                2.dp,
                                                if (isActive) MaterialTheme.colorScheme.primary
                                                else MaterialTheme.colorScheme.outlineVariant,
                                                Shapes.medium,
                                            )
                                            .hapticClickable {
                                                // Local state is set first, so the highlight moves
                                                // even when no Activity was found. applyLocale is
                                                // called only when activity is non-null, and
                                                // otherwise the tap changes nothing beyond this
                                                // screen.
                                                selectedLang = code
                                                activity?.let { LocaleManager.applyLocale(it, code) }
                                            },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Clip rather than ellipsis keeps short codes like "EN"
                                        // whole while cutting longer script labels at the cell
                                        // edge on narrow widths.
                                        Text(
                                            text = label,
                                            color = if (isActive) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                            overflow = TextOverflow.Clip,
                                            maxLines = 1,
                                            style = PhantomTypography.actionButton,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(30.dp))

                // ── CREATE ACCOUNT (primary CTA) ──
                Box(
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .fillMaxWidth()
                        .height(50.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The fixed 50dp, max-320dp box matches the width of the language grid above,
                    // so the button lines up with it.
                    CtaButton(
                        text = stringResource(R.string.create_account),
                        accentColor = colors.green,
                        onClick = onLoginClick,
                        modifier = Modifier.fillMaxSize(),
                        icon = {
                            Icon(
                                PhantomIcons.userPlus,
                                contentDescription = null,
                                tint = colors.green,
                                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                            )
                        }
                    )
                }

                // This is the gap between the primary button and the secondary text action.
                Spacer(Modifier.height(Spacing.gap20))

                // ── I HAVE AN ACCOUNT (secondary CTA — transparent) ──
                Box(
                    modifier = Modifier
                        .height(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Padding is applied after hapticClickable, so the gap8 padding falls inside
                    // the clickable bounds and enlarges the touch target around the text.
                    Text(
                        text = stringResource(R.string.i_have_account),
                        modifier = Modifier
                            .hapticClickable(onClick = onMigrateClick)
                            .padding(Spacing.gap8),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = PhantomTypography.bodyText.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 15.sp,
                        ),
                    )
                }

                // A smaller gap separates the two transparent text actions than separates them
                // from the primary button.
                Spacer(Modifier.height(Spacing.gap8))

                // ── HOW DOES IT WORK? (tertiary CTA — transparent) ──
                Box(
                    modifier = Modifier
                        .height(48.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // This uses the same modifier order and style as the action above, so both
                    // text links share a padded touch target and look alike.
                    Text(
                        text = stringResource(R.string.how_does_it_work),
                        modifier = Modifier
                            .hapticClickable(onClick = onHowItWorks)
                            .padding(Spacing.gap8),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = PhantomTypography.bodyText.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 15.sp,
                        ),
                    )
                }

                // Navbar spacer
                Spacer(Modifier.height(7.dp + navBarBottom))
            }
        }

        // ── Bottom glow divider ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // GlowDivider draws a line at the top of the hazed bar, and the box after it fills the
            // navigation bar inset. When that inset is zero, only the divider remains visible.
            GlowDivider(bottomPosition = true)
            // Navigation bar zone
            Box(Modifier
                .fillMaxWidth()
                .height(navBarBottom)
            )
        }
    }
}
