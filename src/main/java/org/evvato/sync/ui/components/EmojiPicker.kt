package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Emoji picker grid.
 *
 * @param onSelect Called with the emoji string when a cell is tapped.
 */
@Composable
fun EmojiPicker(
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hide the IME while the picker is shown.
    HideImeWhenVisible(visible = true)

    val colorScheme = MaterialTheme.colorScheme
    val configuration = LocalConfiguration.current
    // The cell size comes from the whole screen width, not from the width this picker is given.
    val screenWidth = configuration.screenWidthDp.dp

    // The fixed height shows only four rows of seven cells; any further emojis in EmojiPack.ORDER
    // are reached by scrolling.
    val columns = 7
    // This also serves as the top and bottom padding, because PaddingValues with one value pads
    // all four sides.
    val horizontalPadding = 8.dp
    val spacing = 4.dp
    val rows = 4

    // Compute cell size to fill available width exactly.
    val cellWidth = (screenWidth - horizontalPadding * 2 - spacing * (columns - 1)) / columns
    // Clamp cell size.
    val cellSize = cellWidth.coerceIn(40.dp, 64.dp)

    // Grid height: rows × cellSize + (rows - 1) × spacing + 2× vertical padding.
    val gridHeight = cellSize * rows + spacing * (rows - 1) + horizontalPadding * 2

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(colorScheme.surfaceContainer.copy(alpha = 0.7f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // For example, on a 360dp screen a cell is (360 − 16 − 24) / 7 ≈ 45.7dp, so the height is
        // 45.7 × 4 + 12 + 16 ≈ 210.8dp. On a 300dp screen the 37.1dp result is raised to 40dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxWidth()
                .height(gridHeight),
            contentPadding = PaddingValues(horizontalPadding),
        ) {
            // Each codepoint key is its own item key, so EmojiPack.ORDER must hold no duplicates;
            // Compose rejects repeated keys in a lazy grid. Cells show and pass on the emoji itself.
            items(EmojiPack.ORDER, key = { it }) { codepointKey ->
                val emoji = codepointKeyToEmoji(codepointKey)
                Box(
                    modifier = Modifier
                        .size(cellSize, cellSize)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerLow)
                        .clickable { onSelect(emoji) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = emoji,
                        fontSize = 28.sp,
                        lineHeight = (28 * 1.2f).sp,
                    )
                }
            }
        }
    }
}
