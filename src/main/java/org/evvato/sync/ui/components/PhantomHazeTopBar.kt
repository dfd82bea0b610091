/*
 * Draws a full-width top bar whose background comes from phantomBarHaze over the given HazeState,
 * then reports the bar's measured height to the caller in Dp. Because a status-bar-height spacer
 * sits above the content, the reported height includes the status bar inset.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import dev.chrisbanes.haze.HazeState
import org.evvato.sync.ui.theme.phantomBarHaze

@Composable
fun PhantomHazeTopBar(
    hazeState: HazeState,
    modifier: Modifier = Modifier,
    onHeightChanged: (Dp) -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Density is read here so the pixel height from onSizeChanged can be converted to Dp.
    val density = LocalDensity.current
    val colorScheme = MaterialTheme.colorScheme
    val hazeModifier = modifier.fillMaxWidth().phantomBarHaze(
        hazeState,
        colorScheme,
    )
    // Reports the measured bar height in Dp
    val handleSizeChanged = remember(density, onHeightChanged) {
        { size: IntSize -> onHeightChanged(with(density) { size.height.toDp() }) }
    }

    // onSizeChanged runs only when the measured size changes. At density 2.0, a height of 200 px
    // is reported as 100 dp.
    Column(
        modifier = hazeModifier.onSizeChanged(handleSizeChanged),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Pushes the content below the status bar while the hazed background still extends behind
        // it.
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        content()
    }
}
