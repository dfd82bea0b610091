/*
 * Draws the top item of the group-creation list: an avatar preview with a camera button on it,
 * followed by a fixed gap. The preview shows the current name, pending image, protection flag and
 * Dead Drop flag. These are held as State objects and read through .value during composition, so
 * the item recomposes when any of them changes. The camera button's only effect is to set the
 * shared showAvatarSourceMenu flag to true. Nothing here sets it back to false.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.Avatar
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * The holder keeps the theme colours and shared state handles, so invoke can be called repeatedly
 * for the same list item.
 */
internal class GroupCreateScreenItem(
    private val colorScheme: ColorScheme,
    private val groupName: State<String>,
    private val pendingAvatarUri: State<String?>,
    private val isProtected: State<Boolean>,
    private val isDeadDrop: State<Boolean>,
    private val showAvatarSourceMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        LazyColumn: LazyItemScope
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // BottomEnd alignment places the camera button over the avatar's lower-right corner.
            Box(contentAlignment = Alignment.BottomEnd) {
                // A blank name falls back to "?", so a name of "   " shows "?".
                Avatar(
                    name = groupName.value.ifBlank { "?" },
                    size = 120.dp,
                    photoUrl = pendingAvatarUri.value,
                    shielded = isProtected.value,
                    isDeadDrop = isDeadDrop.value
                )

                // Camera overlay button — hidden in Dead Drop mode
                if (!isDeadDrop.value) {
                    // Clipping to CircleShape before background keeps the fill circular. The
                    // border takes the same shape, so the ring matches the 36dp circle.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(colorScheme.background)
                            .border(2.dp, colorScheme.primary, CircleShape)
                            .hapticClickable { showAvatarSourceMenu.value = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = PhantomIcons.camera,
                            contentDescription = stringResource(R.string.cd_camera),
                            modifier = Modifier.size(Spacing.iconSmall),
                            tint = colorScheme.primary
                        )
                    }
                }
            }
        }

        // The spacer is outside the Column, so it adds 16dp below the whole header.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
