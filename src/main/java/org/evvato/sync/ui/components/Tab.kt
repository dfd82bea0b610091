/*
 * Each tab pairs a label string resource with an active icon from PhantomIcons and an inactive one
 * from PhantomTabIcons. The declaration order here is the order in which entries and values()
 * return the tabs.
 */
package org.evvato.sync.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import org.evvato.sync.R
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTabIcons

/**
 * Available tabs in the bottom navigation bar.
 */
enum class Tab(
    val labelRes: Int,
    val iconActive: ImageVector,
    val iconInactive: ImageVector,
) {
    CHATS(R.string.tab_chats, PhantomIcons.messageSquare, PhantomTabIcons.messageSquare),
    CALLS(R.string.tab_calls, PhantomIcons.phone, PhantomTabIcons.phone),
    CONTACTS(R.string.tab_contacts, PhantomIcons.user, PhantomTabIcons.user),
    GROUPS(R.string.tab_groups, PhantomIcons.users, PhantomTabIcons.users),
    SETTINGS(R.string.tab_settings, PhantomIcons.settings, PhantomTabIcons.settings),
}
