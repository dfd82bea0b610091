/*
 * Wraps one call to groupCreateScreenAction in an object shaped like a composable lambda, so the
 * captured action arguments can be replayed with a fresh composer and changed flags on each
 * invocation.
 */
package org.evvato.sync.ui.screens.group

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class GroupCreateScreenActionLambda(
    private val icon: ImageVector,
    private val label: String?,
    private val enabled: Boolean,
    private val color: Color,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val changedValue: Int,
    private val defaultMask: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Every captured field is passed through unchanged; only the composer and changed arguments
     * come from the caller.
     */
    override fun invoke(
        composer2: Composer?,
        changed: Int
    ) = groupCreateScreenAction(
        icon = icon,
        label = label,
        enabled = enabled,
        color = color,
        onClick = onClick,
        modifier = modifier,
        changedValue = changedValue,
        defaultMask = defaultMask,
        composer = composer2,
        changed = changed
    )
}
