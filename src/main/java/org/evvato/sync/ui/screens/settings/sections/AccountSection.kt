/*
 * Renders the account block of a settings screen as a vertical run of cards separated by spacers:
 * a profile card that opens an edit dialog, an invite-codes row, two side-by-side QR cards, a
 * compass card and a wallet card with a beta badge. The only state held here is a flag saying
 * whether the profile dialog is open. Every other action goes out through the caller's callbacks
 * or through values read from the composition, such as the compass launcher and the Android
 * context. Saving the dialog calls the caller's save callback first and then closes the dialog.
 */
package org.evvato.sync.ui.screens.settings.sections

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.navigation.LocalCompassLauncher
import org.evvato.sync.ui.screens.settings.components.ProfileCard
import org.evvato.sync.ui.screens.settings.components.ProfileEditDialog
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.phantomCard
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing

@Composable
fun AccountSection(
    nickname: String,
    avatarUri: String?,
    onSaveProfile: (nickname: String, selectedAvatarUri: String?) -> Unit,
    onOpenInvites: () -> Unit,
    onShowMyQr: () -> Unit,
    onShowQrScanner: () -> Unit
) {
    val c = MaterialTheme.colorScheme
    // Starts false on each new entry into composition, so the dialog is closed whenever this
    // section first appears; remember keeps the value across recompositions.
    var showProfileEdit by remember { mutableStateOf(false) }

    PhantomSectionLabel(stringResource(R.string.section_account))
    Spacer(Modifier.height(8.dp))
    // Remembered with no keys, so the same lambda instance reaches ProfileCard on every
    // recomposition. It writes through the delegated state, so it stays valid without capturing
    // anything that changes.
    val onEditProfile = remember { { showProfileEdit = true } }
    ProfileCard(nickname = nickname, avatarUri = avatarUri, onClick = onEditProfile)

    Spacer(Modifier.height(8.dp))

    // The dialog exists only while the flag is true. The remembered lambdas inside this branch are
    // dropped when it closes and created again when it reopens.
    if (showProfileEdit) {
        val onDismissEdit = remember { { showProfileEdit = false } }
        // Keyed on onSaveProfile so that a new callback from the caller replaces the stale one.
        // The order matters: the caller receives the edited nickname and URI before the flag is
        // cleared and the dialog leaves composition.
        val onSaveEdit = remember(onSaveProfile) {
            { nick: String, uri: String? ->
                onSaveProfile(nick, uri)
                showProfileEdit = false
            }
        }
        // Passes the current nickname and avatar as starting values, so each opening begins from
        // whatever the caller last supplied.
        ProfileEditDialog(
            currentNickname = nickname,
            currentAvatarUri = avatarUri,
            onDismiss = onDismissEdit,
            onSave = onSaveEdit
        )
    }

    // Invite Codes row
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(Shapes.settingsCard, 2.dp)
            .hapticClickable { onOpenInvites() }
            .padding(horizontal = 14.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            stringResource(R.string.label_invite_codes),
            style = PhantomTypography.uiLabel,
            color = c.onSurface
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The plural resource is formatted with a quantity of 0 and a format argument of 0.
            Text(
                text = pluralStringResource(R.plurals.active_count, 0, 0),
                style = PhantomTypography.caption,
                color = c.primary
            )
            Icon(
                PhantomIcons.chevronRight,
                contentDescription = null,
                modifier = Modifier.size(Spacing.iconSmall),
                tint = c.onSurfaceVariant
            )
        }
    }

    Spacer(Modifier.height(8.dp))

    // Share My QR / Scan QR — two equal cards
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both QR cards use weight 1f, so they split the row width evenly after the 6dp gap.
        Box(
            modifier = Modifier
                .weight(1f)
                .phantomCard(Shapes.settingsCard, 2.dp)
                .hapticClickable { onShowMyQr() }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(painterResource(R.drawable.ic_qr_show), null, modifier = Modifier.size(Spacing.iconLarge), tint = c.primary)
                Text(
                    stringResource(R.string.qr_show),
                    style = PhantomTypography.uiLabelStrong,
                    color = c.primary
                )
            }
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .phantomCard(Shapes.settingsCard, 2.dp)
                .hapticClickable { onShowQrScanner() }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(painterResource(R.drawable.ic_qr_scan), null, modifier = Modifier.size(Spacing.iconLarge), tint = c.primary)
                Text(
                    stringResource(R.string.qr_scan),
                    style = PhantomTypography.uiLabelStrong,
                    color = c.primary
                )
            }
        }
    }

    Spacer(Modifier.height(8.dp))

    // The compass launcher comes from a composition local rather than a parameter, so it depends
    // on whatever an ancestor provides.
    val openCompass = LocalCompassLauncher.current
    // Keyed on the launcher so a replaced launcher is picked up. The click passes null for both of
    // its arguments.
    val onCompassClick = remember(openCompass) { { openCompass(null, null) } }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(Shapes.settingsCard, 2.dp)
            .hapticClickable { onCompassClick() }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only this icon is tinted with the theme's green; the card's label and the other
            // section icons use the primary colour.
            Icon(PhantomIcons.navigation, null, modifier = Modifier.size(Spacing.iconLarge), tint = PhantomTheme.colors.green)
            Text(
                stringResource(R.string.compass_title).uppercase(),
                style = PhantomTypography.uiLabelStrong,
                color = c.primary
            )
        }
    }

    Spacer(Modifier.height(8.dp))

    val walletContext = LocalContext.current
    // Keyed on the context so the toast uses the current one. The string is resolved at click time
    // through that context, not during composition.
    val onWalletClick = remember(walletContext) {
        {
            Toast.makeText(
                walletContext,
                walletContext.getString(R.string.wallet_coming_soon),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
    // The outer Box stacks two children, and each one sets its own alignment. The label row is
    // centred across the full width, and the badge is drawn over it at the end edge, so the label
    // stays centred whatever the badge's size. The box's TopStart alignment applies only to
    // children without an explicit align, and here there are none.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .phantomCard(Shapes.settingsCard, 2.dp)
            .hapticClickable { onWalletClick() }
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.align(Alignment.Center)
        ) {
            Icon(PhantomIcons.wallet, null, modifier = Modifier.size(Spacing.iconLarge), tint = c.primary)
            Text(
                stringResource(R.string.wallet_title).uppercase(),
                style = PhantomTypography.uiLabelStrong,
                color = c.primary
            )
        }
        // The modifier order sets the badge's geometry. The first padding moves it 14dp in from
        // the card's end, and clip then background draw a shape at 15% opacity. The second padding
        // sits inside that background, so it adds space around the text within the badge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 14.dp)
                .clip(Shapes.small)
                .background(PhantomTheme.colors.orange.copy(alpha = 0.15f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                stringResource(R.string.badge_beta),
                style = PhantomTypography.caption,
                color = PhantomTheme.colors.orange
            )
        }
    }
    // The 24dp bottom spacer is larger than the 8dp gaps between cards.
    Spacer(Modifier.height(24.dp))
}
