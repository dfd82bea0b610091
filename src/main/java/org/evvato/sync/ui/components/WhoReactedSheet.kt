/*
 * Shows a modal bottom sheet of everyone who reacted with one emoji. The view model's flow turns
 * the given user IDs into user records. A header shows the emoji and a count, and a lazy list
 * shows one avatar-and-name row per user. The count and the rows both read the same collected
 * list, so they always agree.
 */
package org.evvato.sync.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/**
 * Bottom sheet listing who reacted with a given [emoji]. [userIds] are
 * resolved to users via [WhoReactedViewModel].
 */
@Composable
fun WhoReactedSheet(
    emoji: String,
    userIds: List<String>,
    onDismiss: () -> Unit,
    viewModel: WhoReactedViewModel = hiltViewModel(),
) {
    // Collection runs only while the lifecycle is at least started. It begins with an empty list,
    // so the sheet reads "0 people" and shows no rows until the flow first emits.
    val users by viewModel.resolveUsers(userIds)
        .collectAsStateWithLifecycle(initialValue = emptyList())
    // Only a count of exactly one uses "person"; 0 and 2 both give "people", as in "👍 · 2 people".
    val personWord = if (users.size == 1) "person" else "people"
    // Swiping or tapping outside calls onDismiss, and the caller must then stop composing this
    // sheet.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(Spacing.modalPadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TgsReaction(emoji, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(Spacing.gap8))
                Text(
                    text = "$emoji · ${users.size} $personWord",
                    style = PhantomTypography.topBarTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            Spacer(Modifier.height(Spacing.gap16))
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(Spacing.gap8),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Compose needs list keys to be unique, so the resolved users must not repeat a
                // userId. Keys keep each row tied to its user when the list changes.
                items(users, key = { it.userId }) { user ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null nickname falls back to the raw userId, both here and in the
                        // label.
                        Avatar(user.nickname ?: user.userId, 36.dp, userId = user.userId)
                        Spacer(Modifier.width(10.dp))
                        Text(
                            user.nickname ?: user.userId,
                            style = PhantomTypography.body3,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}
