package org.evvato.sync.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Bottom tab bar, one cell per [Tab] in enum order. Chats, Calls and Groups carry a count badge
 * (unread messages, missed calls, unread group messages) while the count is above zero.
 */
@Composable
fun TabBar(
    activeTab: Tab,
    onTabSelected: (Tab) -> Unit,
    totalUnread: Int,
    missedCalls: Int,
    totalGroupUnread: Int,
) {
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(vertical = Spacing.gap6)) {
        Tab.entries.forEach { tab ->
            val active = tab == activeTab
            val badge = when (tab) {
                Tab.CHATS -> totalUnread
                Tab.CALLS -> missedCalls
                Tab.GROUPS -> totalGroupUnread
                else -> 0
            }
            val tint = if (active) colors.primary else colors.onSurfaceVariant
            Column(
                Modifier.weight(1f).hapticClickable { onTabSelected(tab) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(
                        if (active) tab.iconActive else tab.iconInactive, null,
                        Modifier.size(Spacing.iconLarge), tint = tint,
                    )
                    if (badge > 0) {
                        Text(
                            if (badge > 99) "99+" else badge.toString(),
                            style = PhantomTypography.monoMicro,
                            color = colors.onError,
                            modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-4).dp)
                                .background(PhantomTheme.colors.red, Shapes.badgePill)
                                .padding(horizontal = 4.dp),
                        )
                    }
                }
                Text(stringResource(tab.labelRes), style = PhantomTypography.tabLabel, color = tint)
            }
        }
    }
}
