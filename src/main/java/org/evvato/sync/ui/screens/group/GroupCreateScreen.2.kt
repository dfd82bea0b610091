/*
 * Renders a group's name-entry row as a card with a tappable avatar slot next to a single-line
 * name field. The row keeps no state of its own. The caller owns the name and avatar URI, receives
 * edits through onNameChange and taps through onAvatarClick, and the display changes only when new
 * values are passed back in.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.components.AvatarEditBadge
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard

@Composable
private fun NameInputRow(
    name: String,
    onNameChange: (String) -> Unit,
    avatarUri: String?,
    onAvatarClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = Shapes.medium

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(shape = shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole avatar box is clickable, so a tap anywhere on the 60 dp circle reaches
        // onAvatarClick. The badge below calls the same callback.
        Box(modifier = Modifier.hapticClickable(onClick = onAvatarClick)) {
            if (avatarUri != null) {
                // A non-null URI selects the real avatar. The blank-name fallback passes "?", so a
                // name of "" or "   " still gives Avatar non-blank text.
                Avatar(
                    name = name.ifBlank { "?" },
                    size = 60.dp,
                    photoUrl = avatarUri,
                )
            } else {
                // Placeholder avatar: gradient circle with a group icon
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(60.dp)
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    colors.primary.copy(alpha = 0.20f),
                                    colors.primary.copy(alpha = 0.09f),
                                ),
                            ),
                            CircleShape,
                        )
                        .border(1.dp, colors.primary.copy(alpha = 0.16f), CircleShape),
                ) {
                    // With a null content description, accessibility services skip this icon. The
                    // edit badge carries the click action instead.
                    Icon(
                        imageVector = PhantomIcons.usersRound,
                        contentDescription = null,
                        modifier = Modifier.size(Spacing.iconLarge),
                        tint = colors.primary,
                    )
                }
            }

            // The badge is declared after the avatar inside the Box, so it draws on top.
            // Bottom-end alignment plus a 2 dp offset pushes it slightly past the circle's corner.
            AvatarEditBadge(
                onClick = onAvatarClick,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 2.dp, y = 2.dp),
            )
        }

        // weight(1f) gives the field all the width left after the 60 dp avatar and the 12 dp
        // spacing.
        BasicTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.weight(1f),
            textStyle = PhantomTypography.bodyText.copy(
                color = colors.onSurface,
                fontWeight = FontWeight.SemiBold,
            ),
            singleLine = true,
            cursorBrush = SolidColor(colors.primary),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // This uses isEmpty, not isBlank, so a name of only spaces hides the
                    // placeholder even though the avatar fallback above still treats that name as
                    // blank.
                    if (name.isEmpty()) {
                        Text(
                            text = stringResource(R.string.group_name_placeholder),
                            color = colors.onSurfaceVariant,
                            style = PhantomTypography.bodyText.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                    // The decoration box must call innerTextField, or the typed text and cursor
                    // never appear. Because it comes after the placeholder, it draws over it.
                    innerTextField()
                }
            },
        )
    }
}
