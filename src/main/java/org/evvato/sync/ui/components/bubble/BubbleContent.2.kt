package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography

// ── Burn background drawing ──

private fun DrawScope.drawBurnBackground(
    blurredHex: ImageBitmap?,
    fullW: Float,
    textColor: Color,
    colorScheme: ColorScheme,
    fullH: Float,
    bgColor: Color,
    bubblePosition: MutableState<Offset>,
) {
    // The fullW check avoids dividing by zero; without an image only the plain background is
    // drawn.
    if (blurredHex != null && fullW > 0f) {
        // Fully transparent, so this rect leaves the canvas unchanged.
        drawRect(color = textColor.copy(alpha = 0f))
        drawRect(color = colorScheme.background.copy(alpha = 0.6f))
        // Ratio of image pixels to full-area pixels, e.g. a 540 px wide blur over a 1080 px area
        // gives 0.5.
        val scaleX = blurredHex.width.toFloat() / fullW
        val scaleY = blurredHex.height.toFloat() / fullH
        // Crop the part of the blurred image that lies under the bubble
        val position = bubblePosition.value
        // Bubble position is scaled into image pixels, then clamped to a valid pixel index;
        // coerceAtLeast(0) keeps the bound legal for an empty bitmap.
        val imageOffset = IntOffset(
            (position.x * scaleX).toInt()
                .coerceIn(0, (blurredHex.width - 1).coerceAtLeast(0)),
            (position.y * scaleY).toInt()
                .coerceIn(0, (blurredHex.height - 1).coerceAtLeast(0)),
        )
        // Source width is the bubble width mapped into image pixels, kept at least 1 and no wider
        // than what remains right of the offset, so srcOffset + srcSize stays inside the bitmap.
        val w = (size.width * scaleX).toInt()
            .coerceIn(1, (blurredHex.width - imageOffset.x).coerceAtLeast(1))
        val h = (size.height * scaleY).toInt()
            .coerceIn(1, (blurredHex.height - imageOffset.y).coerceAtLeast(1))
        drawImage(
            image = blurredHex,
            srcOffset = imageOffset,
            srcSize = IntSize(w, h),
            dstSize = IntSize(size.width.toInt(), size.height.toInt()),
            alpha = 0.5f,
        )
    }
    // Drawn last, over the cropped image, so bgColor should carry transparency for the blur to
    // show through.
    drawRect(color = bgColor)
}

// ── Burned view ──

@Composable
private fun BurnedContent() {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = PhantomIcons.flame,
            contentDescription = stringResource(R.string.cd_burned),
            modifier = Modifier.size(13.dp),
            tint = colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.preview_burned),
            color = colorScheme.onSurfaceVariant,
            style = PhantomTypography.bodyText,
        )
    }
}
