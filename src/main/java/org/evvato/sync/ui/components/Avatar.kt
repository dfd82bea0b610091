/*
 * Draws a circular user avatar with status styling. The image is either a photo loaded through
 * Coil, or a single letter or icon over a gradient picked by hashing the user's identifier. The
 * flags decide the outcome in priority order. A dead-drop avatar is forced to be shielded and
 * drops any photo. Those flags then choose the border colour and width, an optional blurred glow
 * painted behind the circle, and one bottom-end marker: a shield badge clipped by ShieldShape or a
 * StatusDot.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.evvato.sync.R
import org.evvato.sync.ui.theme.Fonts
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme

// Shield outline defined on a 24x24 grid, scaled to the requested size.
private val ShieldShape = object : Shape {
    // Width and height scale independently, so a non-square size stretches the shield. For a 22dp
    // badge, sx = sy = 22/24, and the top point lands at (11, about 1.83).
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        val sx = size.width / 24f
        val sy = size.height / 24f
        val path = Path().apply {
            moveTo(12f * sx, 2f * sy)
            lineTo(4f * sx, 5f * sy)
            lineTo(4f * sx, 12f * sy)
            // The two cubic curves meet at (12, 22) on the grid, forming the shield's lower tip.
            // close() then joins (20, 5) back to the top point.
            cubicTo(4f * sx, 18f * sy, 12f * sx, 22f * sy, 12f * sx, 22f * sy)
            cubicTo(12f * sx, 22f * sy, 20f * sx, 18f * sy, 20f * sx, 12f * sy)
            lineTo(20f * sx, 5f * sy)
            close()
        }
        return Outline.Generic(path)
    }
}

@Composable
fun Avatar(
    name: String,
    size: Dp = 60.dp,
    isOnline: Boolean = false,
    photoUrl: String? = null,
    userId: String? = null,
    glow: Boolean = false,
    shielded: Boolean = false,
    showShieldBadge: Boolean = true,
    isDeadDrop: Boolean = false,
    compromised: Boolean = false,
    deleted: Boolean = false,
    longAbsence: Boolean = false,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    val phantom     = PhantomTheme.colors
    // A dead drop always shows as shielded and never loads a photo, even when photoUrl is set.
    // Every later check reads these effective values rather than the raw parameters.
    val (effectiveShielded, effectivePhotoUrl) = when {
        isDeadDrop -> true to null
        else       -> shielded to photoUrl
    }
    // An empty name falls back to "?". "alice" becomes "A".
    val letter   = name.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    // The letter scales with the avatar: a 60dp avatar gives 21.6sp.
    val fontSize = (size.value * 0.36f).sp

    val isDark = isSystemInDarkTheme()
    val gradient = if (isDeadDrop) {
        Brush.linearGradient(listOf(Color(0xFF334155), Color(0xFF475569)))
    } else {
        // userId is hashed in preference to the name, so the colour stays put when the display
        // name changes. The name is used only when userId is null.
        avatarGradient(userId ?: name, isDark)
    }

    val density = LocalDensity.current

    // Keying remember on the colour and density reuses one native Paint across recompositions. It
    // is rebuilt only when the tint or the dp-to-pixel conversion of the blur radius changes.
    val shieldGlowPaint = remember(phantom.green, density) {
        with(density) {
            val blurPx = 6.dp.toPx()
            android.graphics.Paint().apply {
                isAntiAlias = true
                color = phantom.green.copy(alpha = 0.25f).toArgb()
                maskFilter = android.graphics.BlurMaskFilter(blurPx, android.graphics.BlurMaskFilter.Blur.NORMAL)
            }
        }
    }
    val accentGlowPaint = remember(colorScheme.primary, density) {
        with(density) {
            val blurPx = 16.dp.toPx()
            android.graphics.Paint().apply {
                isAntiAlias = true
                color = colorScheme.primary.copy(alpha = 0.20f).toArgb()
                maskFilter = android.graphics.BlurMaskFilter(blurPx, android.graphics.BlurMaskFilter.Blur.NORMAL)
            }
        }
    }
    // The first matching case wins. A compromised or deleted user shows red even if also shielded
    // or glowing, and long absence outranks the shield's green.
    val avatarBorderColor = when {
        compromised || deleted -> phantom.red
        longAbsence            -> phantom.orange
        effectiveShielded      -> phantom.green
        glow                   -> colorScheme.primary
        else                   -> colorScheme.outlineVariant
    }
    val isLarge = size >= 100.dp
    // A flagged avatar gets double width. A 120dp shielded avatar gets 4dp, a 60dp shielded one
    // 2dp, a 120dp plain one 2dp and a 60dp plain one 1dp.
    val avatarBorderWidth = when {
        isLarge && (compromised || deleted || longAbsence || effectiveShielded || glow) -> 4.dp
        compromised || deleted || longAbsence || effectiveShielded || glow -> 2.dp
        isLarge -> 2.dp
        else    -> 1.dp
    }
    // The padding after the border insets the clipped content, so this gap separates the image
    // from the ring.
    val borderGap = if (isLarge) 8.dp else 4.dp

    Box(
        modifier         = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        // In the photo path, only the shield glow is drawn behind; the glow flag changes just the
        // border here.
        if (effectivePhotoUrl != null) {
            val context = LocalContext.current
            val request = ImageRequest.Builder(context)
                .data(effectivePhotoUrl)
                .size(with(density) { size.roundToPx() })
                .crossfade(200)
                .build()
            // Modifier order matters. The glow and border cover the full size, the padding shrinks
            // the area inside, and the clip then rounds only the inner image.
            AsyncImage(
                model              = request,
                contentDescription = name,
                contentScale       = ContentScale.Crop,
                modifier           = Modifier
                    .size(size)
                    .then(
                        if (effectiveShielded) Modifier.drawBehind {
                            drawIntoCanvas { canvas ->
                                canvas.nativeCanvas.drawCircle(this.size.width/2f, this.size.height/2f, this.size.minDimension/2f, shieldGlowPaint)
                            }
                        } else Modifier
                    )
                    .border(avatarBorderWidth, avatarBorderColor, CircleShape)
                    .padding(borderGap)
                    .clip(CircleShape),
            )
        } else {
            // When both shielded and glow are set, the shield glow is used and the accent glow is
            // skipped.
            Box(
                modifier         = Modifier
                    .size(size)
                    .then(
                        if (effectiveShielded) Modifier.drawBehind {
                            drawIntoCanvas { canvas ->
                                canvas.nativeCanvas.drawCircle(this.size.width/2f, this.size.height/2f, this.size.minDimension/2f, shieldGlowPaint)
                            }
                        } else if (glow) Modifier.drawBehind {
                            drawIntoCanvas { canvas ->
                                canvas.nativeCanvas.drawCircle(this.size.width/2f, this.size.height/2f, this.size.minDimension/2f, accentGlowPaint)
                            }
                        } else Modifier
                    )
                    .border(avatarBorderWidth, avatarBorderColor, CircleShape)
                    .padding(borderGap)
                    .clip(CircleShape)
                    .background(
                        if (glow) Brush.linearGradient(listOf(colorScheme.primary, colorScheme.primary))
                        else gradient
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A dead drop shows an icon at 47% of the avatar size instead of the letter.
                if (isDeadDrop) {
                    Icon(
                        imageVector        = PhantomIcons.hatGlasses,
                        contentDescription = null,
                        tint               = colorScheme.onSurfaceVariant,
                        modifier           = Modifier.size(size * 0.47f),
                    )
                } else {
                    Text(
                        text          = letter,
                        color         = if (glow) Color.White else colorScheme.onSurface,
                        fontSize      = fontSize,
                        fontWeight    = FontWeight.Bold,
                        fontFamily    = Fonts.mono,
                    )
                }
            }
        }

        // The shield badge and the online dot never show together. The dot appears only when no
        // badge is drawn and the user is neither deleted nor compromised.
        if (effectiveShielded && showShieldBadge) {
            // Badge tint follows its own order: deleted is red and long absence is orange. Every
            // other case, compromised included, is green.
            val badgeTint = when {
                deleted       -> phantom.red
                longAbsence   -> phantom.orange
                else          -> phantom.green
            }
            val badgeSize = if (isLarge) 39.dp else 22.dp
            val iconSize  = if (isLarge) 23.dp else 14.dp
            // The badge is pushed 2dp past the bottom-end corner. Its background-coloured shield
            // fill, clipped to ShieldShape, hides the avatar border beneath the smaller icon.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 2.dp, y = 2.dp)
                    .size(badgeSize)
                    .clip(ShieldShape)
                    .background(colorScheme.background),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector        = PhantomIcons.shield,
                    contentDescription = stringResource(R.string.cd_shield),
                    tint               = badgeTint,
                    modifier           = Modifier.size(iconSize),
                )
            }
        } else if (isOnline && !deleted && !compromised) {
            val dotSize = if (isLarge) 18.dp else 12.dp
            StatusDot(
                color    = phantom.green,
                modifier = Modifier.align(Alignment.BottomEnd).offset(x = 2.dp, y = 2.dp),
                dotSize  = dotSize,
            )
        }
    }
}

// Picks a stable gradient from a simple hash of the identifier.
private fun avatarGradient(identifier: String, isDark: Boolean): Brush {
    // A base-31 polynomial hash over the characters. Int overflow wraps silently, so the result
    // can be negative. For "ab": 97, then 97*31+98 = 3105.
    val hash = identifier.fold(0) { acc, c -> acc * 31 + c.code }
    // Masking the sign bit keeps the index non-negative, so 3105 % 8 = 1 picks the second entry.
    // The light list is indexed with the dark list's size, so both lists must keep the same length
    // and order.
    val index = (hash and 0x7FFFFFFF) % AVATAR_GRADIENTS_DARK.size
    return if (isDark) AVATAR_GRADIENTS_DARK[index] else AVATAR_GRADIENTS_LIGHT[index]
}

/**
 * Entries pair up by index with AVATAR_GRADIENTS_LIGHT, so a user keeps the same slot when the
 * theme flips.
 */
private val AVATAR_GRADIENTS_DARK: List<Brush> = listOf(
    Brush.linearGradient(listOf(Color(0x501A2332), Color(0x502A3442))),
    Brush.linearGradient(listOf(Color(0x501A2E2A), Color(0x50243E34))),
    Brush.linearGradient(listOf(Color(0x502A1F32), Color(0x503A2F42))),
    Brush.linearGradient(listOf(Color(0x501F2A1A), Color(0x502F3A24))),
    Brush.linearGradient(listOf(Color(0x502A2A1A), Color(0x503A3A24))),
    Brush.linearGradient(listOf(Color(0x501A2232), Color(0x50243242))),
    Brush.linearGradient(listOf(Color(0x502A1A1A), Color(0x503A2424))),
    Brush.linearGradient(listOf(Color(0x501A2A2A), Color(0x50243A3A))),
)

private val AVATAR_GRADIENTS_LIGHT: List<Brush> = listOf(
    Brush.linearGradient(listOf(Color(0x80CDD8EC), Color(0x80DDE6F4))),
    Brush.linearGradient(listOf(Color(0x80B8E0D8), Color(0x80CCEDE6))),
    Brush.linearGradient(listOf(Color(0x80D8C8EC), Color(0x80E8D8F6))),
    Brush.linearGradient(listOf(Color(0x80C8DEB8), Color(0x80D8ECC8))),
    Brush.linearGradient(listOf(Color(0x80ECDEB0), Color(0x80F6EEC4))),
    Brush.linearGradient(listOf(Color(0x80BCC8EC), Color(0x80CCD8F6))),
    Brush.linearGradient(listOf(Color(0x80ECC8C8), Color(0x80F6D8D8))),
    Brush.linearGradient(listOf(Color(0x80B8E4EC), Color(0x80CCF0F6))),
)

/**
 * A filled circle ringed by a 2dp border in the background colour. The border is drawn after the
 * fill, so it sits over the fill's edge and separates the dot from whatever lies beneath it.
 */
@Composable
fun StatusDot(
    modifier: Modifier = Modifier,
    color: Color = PhantomTheme.colors.green,
    dotSize: Dp = 10.dp,
) {
    val colorScheme = MaterialTheme.colorScheme
    Box(
        modifier = modifier
            .size(dotSize)
            .clip(CircleShape)
            .background(color)
            .border(2.dp, colorScheme.background, CircleShape),
    )
}
