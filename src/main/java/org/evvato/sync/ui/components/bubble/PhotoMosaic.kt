/*
 * Lays out a message's image attachments as a mosaic of rounded, cropped cells and renders each
 * image with optional burn-on-read blur and selection checkboxes. `computeMosaic` first turns the
 * image list into segments, each a full-width row or a tall-left block, choosing among them by
 * count and aspect ratio. `PhotoMosaic` stacks those segments in a column and delegates each one
 * to `MosaicHorizRow` or `MosaicTallLeft`. Those two measure the available width and derive cell
 * sizes and corner flags, then pass each image to `MosaicCell`. Click, long-press and selection
 * state flow unchanged from `PhotoMosaic` down to every cell, keyed by the image's `dataUri`.
 */
package org.evvato.sync.ui.components.bubble

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.Spacing

/**
 * One spacing value serves between segments, between cells in a row and between stacked right-hand
 * cells, and is also subtracted in the width and height arithmetic, so the measured sizes match
 * the drawn gaps.
 */
private val GAP = 2.dp

// Inner corner radius (between cells) is smaller so cells feel connected.
// Outer corners of the mosaic use the larger radius.
private const val OUTER_RADIUS_DP = 10f
private const val INNER_RADIUS_DP = 2f

// ── Corner flags ──────────────────────────────────────────────────────────────

private const val F_TOP_LEFT     = 1
/**
 * Each flag is a distinct bit, so a cell's outer corners can be OR-combined into one Int and
 * tested independently in `cellShape`.
 */
private const val F_TOP_RIGHT    = 2
private const val F_BOTTOM_LEFT  = 4
private const val F_BOTTOM_RIGHT = 8

// ── Layout model ─────────────────────────────────────────────────────────────

sealed class MosaicSegment {
    /** Horizontal row: all images side-by-side, heights normalised to the row. */
    data class HorizRow(val images: List<Attachment.Image>) : MosaicSegment()

    /**
     * Asymmetric block: one large portrait anchor on the left, smaller images
     * stacked vertically to the right.
     */
    data class TallLeft(
        val left: Attachment.Image,
        val right: List<Attachment.Image>,
    ) : MosaicSegment()
}

/**
 * Missing dimensions default to 1, so an image with no size counts as square. The clamp keeps
 * extreme images usable, so 4000×1000 gives 4.0, which becomes 2.5. A zero or negative width
 * yields at most 0, which is raised to 0.4, so every result lies in 0.4..2.5.
 */
private fun aspectRatio(img: Attachment.Image): Float {
    val w = img.width?.toFloat() ?: 1f
    val h = img.height?.toFloat() ?: 1f
    return if (h > 0f) (w / h).coerceIn(0.4f, 2.5f) else 1f
}

/**
 * Segment the image list into one or more layout segments:
 * - 1 image  → full-width horizontal strip
 * - 2 images → side-by-side, or stacked when both are wide landscapes
 * - 3 images → tall-left + 2-right, or one row above a row of 2
 * - 4 images → orientation-aware asymmetric + 2×2 layouts
 * - 5+       → groups of 3 then 2 (avoids awkward hanging singles)
 */
fun computeMosaic(images: List<Attachment.Image>): List<MosaicSegment> {
    // No images gives no segments, so `PhotoMosaic` draws an empty column.
    if (images.isEmpty()) return emptyList()
    // Ratios are computed once and indexed in parallel with `images` by the branches below.
    val r = images.map { aspectRatio(it) }
    return when (images.size) {
        1 -> listOf(MosaicSegment.HorizRow(images))

        2 -> {
            val avg = (r[0] + r[1]) / 2f
            // Only two clearly wide landscapes are stacked. Ratios 1.5 and 1.6 (average 1.55) give
            // two single-image rows, while 1.3 and 1.3 (average 1.3) stay side by side.
            if (r[0] > 1.2f && r[1] > 1.2f && avg > 1.4f)
                listOf(MosaicSegment.HorizRow(listOf(images[0])),
                       MosaicSegment.HorizRow(listOf(images[1])))
            else
                listOf(MosaicSegment.HorizRow(images))
        }

        // A portrait first image (ratio under 0.8) anchors a tall-left block. Otherwise the first
        // image gets its own row above the other two.
        3 -> if (r[0] < 0.8f)
            listOf(MosaicSegment.TallLeft(images[0], listOf(images[1], images[2])))
        else
            listOf(MosaicSegment.HorizRow(listOf(images[0])),
                   MosaicSegment.HorizRow(listOf(images[1], images[2])))

        // The first image's orientation picks the layout. Portrait gives tall-left with three on
        // the right, landscape (over 1.2) gives a solo row over a row of three, and near-square
        // gives a 2×2 grid.
        4 -> if (r[0] < 0.8f)
            listOf(MosaicSegment.TallLeft(images[0], listOf(images[1], images[2], images[3])))
        else if (r[0] > 1.2f)
            listOf(MosaicSegment.HorizRow(listOf(images[0])),
                   MosaicSegment.HorizRow(listOf(images[1], images[2], images[3])))
        else
            listOf(MosaicSegment.HorizRow(listOf(images[0], images[1])),
                   MosaicSegment.HorizRow(listOf(images[2], images[3])))

        else -> {
            // Split into groups of up to 3; bias toward 3 to avoid a single hanging image.
            val segs = mutableListOf<MosaicSegment>()
            // Traced group sizes are 5 → [3,2], 6 → [3,3], 7 → [3,2,2] and 8 → [3,3,2]. A group of
            // one is never produced here, since at least 5 images enter this branch.
            var i = 0
            while (i < images.size) {
                val remaining = images.size - i
                val n = when {
                    remaining <= 2 -> remaining
                    remaining == 4 -> 2   // 4 → [2,2] is more balanced than [3,1]
                    else           -> 3
                }
                // `subList` is a view over `images`, not a copy.
                segs.add(MosaicSegment.HorizRow(images.subList(i, i + n)))
                i += n
            }
            segs
        }
    }
}

/**
 * Compute the row height so every cell in [ratios] is exactly filled by an
 * aspect-ratio crop. With cells having ratios r₁…rₙ and total inter-cell gaps
 * [gapDp], the height H must satisfy: H·Σrᵢ + gaps = availableWidth.
 * The result is capped at 300.dp.
 */
private fun rowHeight(ratios: List<Float>, availableWidth: Dp, gapDp: Dp): Dp {
    // A row of n cells has n−1 gaps. The floor at zero keeps an empty list from producing a
    // negative gap.
    val totalGap = gapDp * (ratios.size - 1).coerceAtLeast(0)
    val effective = availableWidth - totalGap
    // The 0.01 floor only matters for an empty list, because every non-empty sum is at least 0.4
    // given `aspectRatio`'s clamp.
    val sumRatios = ratios.sum().coerceAtLeast(0.01f)
    // For example, a 300dp width with ratios 1.5 and 1.0 gives (300−2)/2.5 = 119.2dp. A single
    // square image at 360dp would be 360dp, capped to 300dp, in which case the cells still fill
    // the width and crop more.
    return (effective / sumRatios).coerceAtMost(300.dp)
}

/**
 * A corner is "outer" only when the cell sits on both the matching mosaic edge and the matching
 * row edge.
 */
private fun cornerFlags(isTopRow: Boolean, isBottomRow: Boolean, isLeft: Boolean, isRight: Boolean): Int {
    var f = 0
    if (isTopRow && isLeft)    f = f or F_TOP_LEFT
    if (isTopRow && isRight)   f = f or F_TOP_RIGHT
    if (isBottomRow && isLeft) f = f or F_BOTTOM_LEFT
    if (isBottomRow && isRight)f = f or F_BOTTOM_RIGHT
    return f
}

/**
 * Every corner without its flag bit falls back to the small inner radius, so flags of 0 give a
 * uniformly slightly rounded cell.
 */
private fun cellShape(flags: Int): RoundedCornerShape {
    val outer = OUTER_RADIUS_DP.dp
    val inner = INNER_RADIUS_DP.dp
    return RoundedCornerShape(
        topStart     = if (flags and F_TOP_LEFT     != 0) outer else inner,
        topEnd       = if (flags and F_TOP_RIGHT    != 0) outer else inner,
        bottomStart  = if (flags and F_BOTTOM_LEFT  != 0) outer else inner,
        bottomEnd    = if (flags and F_BOTTOM_RIGHT != 0) outer else inner,
    )
}

// ── Public composable ─────────────────────────────────────────────────────────

/**
 * Renders images as a mosaic grid:
 * - Cell widths follow each image's aspect ratio to keep cropping small.
 * - Cells share one row height so the overall block looks like a single gallery.
 * - Outer corners are large-radius; inner corners are small, so cells feel connected.
 */
@Composable
fun PhotoMosaic(
    images: List<Attachment.Image>,
    modifier: Modifier = Modifier,
    burnOnRead: Boolean = false,
    onImageClick: ((String) -> Unit)? = null,
    onImageLongPress: ((String) -> Unit)? = null,
    selectedUrls: Set<String> = emptySet(),
    selectionMode: Boolean = false,
) {
    // The segmentation is recomputed only when the `images` key changes. `selectedUrls` and the
    // other parameters do not affect it.
    val segments = remember(images) { computeMosaic(images) }
    val totalSegments = segments.size

    // Gap column between horizontal segments (rows and tall-left blocks).
    Column(
        modifier  = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only `HorizRow` receives the first and last positions. `computeMosaic` emits `TallLeft`
        // only as the sole segment (for 3 or 4 images), so that block rounds all four outer
        // corners itself.
        segments.forEachIndexed { segIdx, segment ->
            val isFirstSegment = segIdx == 0
            val isLastSegment  = segIdx == totalSegments - 1

            when (segment) {
                is MosaicSegment.HorizRow -> MosaicHorizRow(
                    images           = segment.images,
                    isTopRow         = isFirstSegment,
                    isBottomRow      = isLastSegment,
                    burnOnRead       = burnOnRead,
                    onImageClick     = onImageClick,
                    onImageLongPress = onImageLongPress,
                    selectedUrls     = selectedUrls,
                    selectionMode    = selectionMode,
                )

                is MosaicSegment.TallLeft -> MosaicTallLeft(
                    left             = segment.left,
                    right            = segment.right,
                    burnOnRead       = burnOnRead,
                    onImageClick     = onImageClick,
                    onImageLongPress = onImageLongPress,
                    selectedUrls     = selectedUrls,
                    selectionMode    = selectionMode,
                )
            }
        }
    }
}

// ── Horizontal row ────────────────────────────────────────────────────────────

@Composable
private fun MosaicHorizRow(
    images: List<Attachment.Image>,
    isTopRow: Boolean,
    isBottomRow: Boolean,
    burnOnRead: Boolean,
    onImageClick: ((String) -> Unit)?,
    onImageLongPress: ((String) -> Unit)? = null,
    selectedUrls: Set<String> = emptySet(),
    selectionMode: Boolean = false,
) {
    // We need availableWidth to compute rowHeight, so use BoxWithConstraints.
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
        // This is the width constraint of this segment's box, which has `fillMaxWidth` applied, so
        // all cell widths derive from the parent's width.
        val availableWidth = maxWidth
        val ratios = images.map { aspectRatio(it) }
        // All cells share this height, derived so that their ratio-proportional widths plus gaps
        // add up to `availableWidth`.
        val row    = rowHeight(ratios, availableWidth, GAP)

        Row(
            modifier              = Modifier.fillMaxWidth().height(row),
            horizontalArrangement = Arrangement.spacedBy(GAP),
            verticalAlignment     = Alignment.Top,
        ) {
            images.forEachIndexed { idx, img ->
                val isLeft  = idx == 0
                // A single-image row is both left and right, so in a one-row mosaic it gets all
                // four outer corners.
                val isRight = idx == images.lastIndex
                val flags   = cornerFlags(isTopRow, isBottomRow, isLeft, isRight)

                // Weights split the width after gaps in proportion to the ratios. Since the height
                // is that width divided by the ratio sum, each cell's width/height equals its
                // image ratio, so the Crop scale barely trims unless the 300dp cap applied.
                MosaicCell(
                    image            = img,
                    modifier         = Modifier.weight(aspectRatio(img)).fillMaxHeight(),
                    flags            = flags,
                    burnOnRead       = burnOnRead,
                    onImageClick     = onImageClick,
                    onImageLongPress = onImageLongPress,
                    isSelected       = selectedUrls.contains(img.dataUri),
                    selectionMode    = selectionMode,
                )
            }
        }
    }
}

// ── Tall-left block ───────────────────────────────────────────────────────────

@Composable
private fun MosaicTallLeft(
    left: Attachment.Image,
    right: List<Attachment.Image>,
    burnOnRead: Boolean,
    onImageClick: ((String) -> Unit)?,
    onImageLongPress: ((String) -> Unit)? = null,
    selectedUrls: Set<String> = emptySet(),
    selectionMode: Boolean = false,
) {
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxWidth()) {
        val availableWidth = maxWidth

        // Column widths split the available width by aspect ratio. Total
        // height is the left image's natural height at its width, capped.
        val leftRatio  = aspectRatio(left)
        // The right column is treated as one image with the average ratio of its members. For
        // example, with a left ratio of 0.6, right ratios [1.0,1.5] (average 1.25) and a 300dp
        // width, leftW = 298×0.6/1.85 ≈ 96.6dp, rightW ≈ 201.4dp and totalH ≈ 161dp.
        val rightRatio = right.map(::aspectRatio).average().toFloat()
        val leftW      = (availableWidth - GAP) * leftRatio / (leftRatio + rightRatio)
        val rightW     = availableWidth - leftW - GAP
        val totalH     = (leftW / leftRatio).coerceAtMost(340.dp)

        Row(
            modifier              = Modifier.fillMaxWidth().height(totalH),
            horizontalArrangement = Arrangement.spacedBy(GAP),
        ) {
            // Tall left: only its left corners are "outer".
            MosaicCell(
                image            = left,
                modifier         = Modifier.width(leftW).fillMaxHeight(),
                flags            = F_TOP_LEFT or F_BOTTOM_LEFT,
                burnOnRead       = burnOnRead,
                onImageClick     = onImageClick,
                onImageLongPress = onImageLongPress,
                isSelected       = selectedUrls.contains(left.dataUri),
                selectionMode    = selectionMode,
            )

            // Right: images stacked, each taking equal vertical space.
            Column(
                modifier              = Modifier.width(rightW).fillMaxHeight(),
                verticalArrangement   = Arrangement.spacedBy(GAP),
            ) {
                // Each right cell takes weight 1, so the column's height minus gaps is split
                // evenly. The first cell gets the top-right outer corner and the last gets the
                // bottom-right one.
                right.forEachIndexed { idx, img ->
                    val isFirst = idx == 0
                    val isLast  = idx == right.lastIndex
                    val flags   = cornerFlags(
                        isTopRow    = isFirst,
                        isBottomRow = isLast,
                        isLeft      = false,
                        isRight     = true,
                    )

                    MosaicCell(
                        image            = img,
                        modifier         = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        flags            = flags,
                        burnOnRead       = burnOnRead,
                        onImageClick     = onImageClick,
                        onImageLongPress = onImageLongPress,
                        isSelected       = selectedUrls.contains(img.dataUri),
                        selectionMode    = selectionMode,
                    )
                }
            }
        }
    }
}

// ── Individual cell ───────────────────────────────────────────────────────────

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun MosaicCell(
    image: Attachment.Image,
    modifier: Modifier,
    flags: Int,
    burnOnRead: Boolean,
    onImageClick: ((String) -> Unit)?,
    onImageLongPress: ((String) -> Unit)? = null,
    isSelected: Boolean = false,
    selectionMode: Boolean = false,
) {
    // Clipping comes before the click modifier, so the press indication is confined to the rounded
    // shape.
    val shape = cellShape(flags)
    // The click handling is attached only if at least one callback exists, so a mosaic without
    // callbacks consumes no taps. The remembered lambdas are rebuilt only when the image or its
    // callback changes.
    val mod   = modifier.clip(shape).then(
        if (onImageClick != null || onImageLongPress != null)
            Modifier.combinedClickable(
                onClick     = remember(image, onImageClick)     { { onImageClick?.invoke(image.dataUri) } },
                onLongClick = remember(image, onImageLongPress) { { onImageLongPress?.invoke(image.dataUri) } },
            )
        else Modifier
    )

    // Children are drawn in order, so the flame overlay and the checkbox sit above the image.
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        // Crop fills the cell; cell widths follow each image's aspect ratio,
        // so there is typically minimal cropping.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(image.dataUri)
                .size(600)
                .crossfade(200)
                .build(),
            contentDescription = image.name,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .then(if (burnOnRead) Modifier.blur(24.dp) else Modifier),
            contentScale = ContentScale.Crop,
        )

        // Burn-on-read flame overlay
        if (burnOnRead) {
            // `matchParentSize` makes the overlay cover exactly the cell without influencing its
            // size, centering the flame over the blurred image.
            Box(
                modifier         = Modifier.matchParentSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector        = PhantomIcons.flame,
                    contentDescription = null,
                    modifier           = Modifier.size(28.dp),
                    tint               = PhantomTheme.colors.red.copy(alpha = 0.8f),
                )
            }
        }

        // Selection checkbox (shown in selection mode)
        if (selectionMode) {
            // The checkbox is pinned to the cell's bottom-start corner, inset by the theme
            // spacing.
            Box(
                modifier         = Modifier.align(Alignment.BottomStart).padding(Spacing.gap8),
                contentAlignment = Alignment.TopStart,
            ) {
                CheckboxCircle(isSelected)
            }
        }
    }
}

/**
 * The checkbox is drawn as a 24dp circle with a white ring. When checked it is filled green with a
 * white check mark, and otherwise it is translucent black so the image shows through.
 */
@Composable
private fun CheckboxCircle(checked: Boolean) {
    val colors = PhantomTheme.colors
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(
                if (checked) colors.green else androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.4f)
            )
            .border(2.dp, androidx.compose.ui.graphics.Color.White, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                imageVector        = PhantomIcons.check,
                contentDescription = null,
                modifier           = Modifier.size(16.dp),
                tint               = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}
