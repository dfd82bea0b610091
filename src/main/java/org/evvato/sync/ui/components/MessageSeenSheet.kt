package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.TimeUnit
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Bottom sheet showing which room members have read a specific message.
 * 
 * @param messageId The message to show read receipts for
 * @param totalMembers Total number of room members (for "X of Y" display)
 * @param onDismiss Called when sheet is dismissed
 */
@Composable
fun MessageSeenSheet(
    messageId: String,
    totalMembers: Int,
    onDismiss: () -> Unit,
    viewModel: MessageSeenViewModel = hiltViewModel()
) {
    // Leaving partial expansion on lets the sheet rest half-open before the user drags it fully
    // up.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    
    // Get readers for this message
    val readers by viewModel.readersFor(messageId).collectAsStateWithLifecycle(initialValue = emptyList())
    
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.modalPadding, vertical = Spacing.modalPadding)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header: "Seen by X of Y"
            Text(
                text = "Seen by ${readers.size} of $totalMembers",
                style = PhantomTypography.nameInList
            )
            
            Spacer(Modifier.height(Spacing.gap16))
            
            // List of readers (if any)
            if (readers.isEmpty()) {
                Text(
                    text = "No one yet",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PhantomTypography.bodyText
                )
                
                // This keeps the same bottom gap that the list's content padding gives.
                Spacer(Modifier.height(Spacing.gap16))
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(Spacing.gap8),
                    contentPadding = PaddingValues(bottom = Spacing.gap16)
                ) {
                    // Keys must be unique, and the lazy list fails on a repeated userId, so
                    // readers must not hold the same user twice.
                    items(readers, key = { it.userId }) { reader ->
                        MessageReaderItem(reader = reader)
                    }
                }
            }
        }
    }
}

/** One reader: avatar, name (the user id when no name is known) and when they read it. */
@Composable
private fun MessageReaderItem(reader: MessageReaderUi) {
    val name = reader.nickname ?: reader.userId
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Avatar(name, 36.dp, photoUrl = reader.avatarUri, userId = reader.userId)
        Spacer(Modifier.width(10.dp))
        Text(name, modifier = Modifier.weight(1f), style = PhantomTypography.bodyText, maxLines = 1)
        Text(formatReadAt(reader.readAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = PhantomTypography.bodyText)
    }
}

/**
 * Formats a timestamp as a relative time string ("5m ago", "2h ago", etc.)
 */
internal fun formatReadAt(readAt: Long): String {
    val now = System.currentTimeMillis()
    val diffMs = now - readAt
    
    // All three units come from the same diffMs, so the chosen branch and its number always agree.
    val minutes = TimeUnit.MILLISECONDS.toMinutes(diffMs)
    val hours = TimeUnit.MILLISECONDS.toHours(diffMs)
    val days = TimeUnit.MILLISECONDS.toDays(diffMs)
    
    // Each unit is truncated toward zero, so 90 minutes gives "1h ago" and 36 hours gives "1d
    // ago". A readAt later than now makes diffMs negative, which still falls under the first
    // branch and shows "Just now".
    return when {
        minutes < 1 -> "Just now"
        minutes < 60 -> "${minutes}m ago"
        hours < 24 -> "${hours}h ago"
        else -> "${days}d ago"
    }
}
