/*
 * Lays out a full-screen page in three layers: content registered as a haze source, a floating top
 * header, and a bottom strip that clears the system navigation bar. Both bars take the same haze
 * state, so they blur the same content underneath. The content lambda receives a bottom and a top
 * clearance so it can pad itself beneath both bars. The top clearance comes from the header
 * passing its height back into local state, which recomposes the content.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import org.evvato.sync.ui.theme.phantomBarHaze

/**
 * Passes onBack and trailingContent unchanged to TopBar, and applies modifier only to the outer
 * Box.
 */
@Composable
fun PhantomScrollScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailingContent: @Composable (() -> Unit)? = null,
    content: @Composable BoxScope.(contentBottom: Dp, contentTop: Dp) -> Unit,
) {
    val hazeState = rememberHazeState()
    // Serves as the bottom spacer's height and, plus 7dp, as the content's bottom clearance; for
    // example, a 48dp inset gives the content 55dp.
    val navBarBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Starts at 0dp, so the content gets no top clearance until onHeightChanged sets it.
    var topHeaderHeightDp by remember { mutableStateOf(0.dp) }

    // Box draws its children in declaration order, so both bars draw over the content.
    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // 1. Content fills the entire screen as a Haze source
        Box(
            modifier = Modifier
                .fillMaxSize()
                .hazeSource(hazeState),
        ) {
            // Pass the bottom and top insets so the screen knows how much blank space to leave
            content(
                navBarBottom + 7.dp,
                topHeaderHeightDp
            )
        }

        // 2. Top Phantom Header floats over content
        PhantomHazeTopBar(
            hazeState = hazeState,
            modifier = Modifier.align(Alignment.TopCenter),
            onHeightChanged = { h -> topHeaderHeightDp = h }
        ) {
            TopBar(
                title = title,
                onBack = onBack,
                trailingContent = trailingContent,
            )
            // Glow divider below header
            GlowDivider()
        }

        // 3. Bottom navigation layer
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .phantomBarHaze(hazeState, MaterialTheme.colorScheme),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top border glow divider
            GlowDivider(bottomPosition = true)

            // Spacer clearing the system navigation bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(navBarBottom),
            )
        }
    }
}
