package org.evvato.sync.ui.components.richtext

import androidx.compose.runtime.Composable

/**
 * Панель форматирования видна, если поле в фокусе, есть выделение или пользователь закрепил панель.
 */
@Composable
fun richToolbarVisible(focused: Boolean, hasSelection: Boolean, pinnedByUser: Boolean = false): Boolean =
    focused || hasSelection || pinnedByUser
