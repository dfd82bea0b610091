package org.evvato.sync.ui.screens.invite

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import org.evvato.sync.R
import org.evvato.sync.data.model.Invite
import org.evvato.sync.data.model.InviteStatus
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.components.QrDisplayDialog
import org.evvato.sync.ui.components.QrProtocol
import org.evvato.sync.ui.components.QrScannerDialog
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Own invite codes with their status, a new code on demand, redeeming a friend's code, and the
 * own-QR / scan-QR pair. Reached by the "invites" route.
 */
@Composable
fun InvitesScreen(
    navController: NavController,
    viewModel: InvitesViewModel = hiltViewModel(),
) {
    val invites by viewModel.invites.collectAsState()
    val isGenerating by viewModel.isGenerating.collectAsState()
    val generatedCode by viewModel.generatedCode.collectAsState()
    val error by viewModel.error.collectAsState()
    val redeemCode by viewModel.redeemCode.collectAsState()
    val isRedeeming by viewModel.isRedeeming.collectAsState()
    val redeemError by viewModel.redeemError.collectAsState()
    val redeemSuccess by viewModel.redeemSuccess.collectAsState()
    val ownUserId by viewModel.ownUserId.collectAsState()
    val ownNickname by viewModel.ownNickname.collectAsState()

    val colorScheme = MaterialTheme.colorScheme
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val showMyQr = remember { mutableStateOf(false) }
    val showQrScanner = remember { mutableStateOf(false) }
    val copy = { code: String ->
        clipboard.setText(AnnotatedString(code))
        Toast.makeText(context, R.string.invite_copied, Toast.LENGTH_SHORT).show()
    }

    // The other side linking us closes the own-QR dialog.
    LaunchedEffect(Unit) { viewModel.closeMyQr.collect { showMyQr.value = false } }

    PhantomScrollScaffold(
        title = stringResource(R.string.invitations_title),
        onBack = { navController.popBackStack() },
    ) { bottom, top ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.screenHorizontal),
            contentPadding = PaddingValues(top = top, bottom = bottom),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            item { InvitesScreenItemContent(showMyQr, colorScheme, showQrScanner) }

            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    InviteStat(invites.size, R.string.stat_total)
                    InviteStat(invites.count { it.status == InviteStatus.ACTIVE }, R.string.stat_active)
                    InviteStat(invites.count { it.status == InviteStatus.USED }, R.string.stat_used)
                    InviteStat(invites.count { it.status == InviteStatus.EXPIRED }, R.string.stat_expired)
                }
            }

            item {
                SettingsCard {
                    CtaButton(
                        text = stringResource(R.string.generate_invite),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isGenerating,
                    ) { viewModel.generateInvite() }
                    generatedCode?.let { code ->
                        Text(stringResource(R.string.new_invite_code), style = PhantomTypography.sectionLabel, color = colorScheme.primary)
                        Text(
                            code,
                            modifier = Modifier.hapticClickable { copy(code); viewModel.clearGeneratedCode() },
                            style = PhantomTypography.monoTitle,
                            color = colorScheme.onSurface,
                        )
                    }
                    error?.let { Text(it, style = PhantomTypography.caption, color = colorScheme.error) }
                    Text(stringResource(R.string.invite_info_text), style = PhantomTypography.caption, color = colorScheme.onSurfaceVariant)
                }
            }

            item {
                SettingsCard {
                    Text(stringResource(R.string.redeem_section_title), style = PhantomTypography.sectionLabel, color = colorScheme.primary)
                    Text(stringResource(R.string.redeem_instruction), style = PhantomTypography.subtitle, color = colorScheme.onSurfaceVariant)
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = Spacing.gap8)) {
                        BasicTextField(
                            value = redeemCode,
                            onValueChange = {
                                viewModel.clearRedeemSuccess()
                                viewModel.onRedeemCodeChange(it)
                            },
                            modifier = Modifier.weight(1f),
                            textStyle = PhantomTypography.monoTitle.copy(color = colorScheme.onSurface),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true,
                            visualTransformation = RedeemCodeTransformation,
                            cursorBrush = SolidColor(colorScheme.primary),
                            decorationBox = { inner ->
                                if (redeemCode.isEmpty()) {
                                    Text(stringResource(R.string.invite_placeholder), style = PhantomTypography.monoTitle, color = colorScheme.onSurfaceVariant)
                                }
                                inner()
                            },
                        )
                        Text(
                            stringResource(R.string.redeem_paste),
                            modifier = Modifier
                                .hapticClickable { clipboard.getText()?.let { viewModel.onRedeemCodeChange(it.text) } }
                                .padding(Spacing.pastePadding),
                            style = PhantomTypography.uiLabelStrong,
                            color = colorScheme.primary,
                        )
                    }
                    CtaButton(
                        text = stringResource(if (isRedeeming) R.string.redeem_applying else R.string.redeem_apply),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = redeemCode.length == 9 && !isRedeeming,
                    ) { viewModel.redeemInvite() }
                    redeemError?.let { Text(it, style = PhantomTypography.caption, color = colorScheme.error) }
                    redeemSuccess?.let {
                        Text("${stringResource(R.string.redeem_success)}: $it", style = PhantomTypography.caption, color = colorScheme.primary)
                    }
                }
            }

            if (invites.isEmpty()) {
                item { Text(stringResource(R.string.no_invites_yet), style = PhantomTypography.subtitle, color = colorScheme.onSurfaceVariant) }
            }
            items(invites, key = { it.code }) { invite -> InviteRow(invite, onClick = { copy(invite.code) }) }
        }
    }

    if (showMyQr.value && ownUserId.isNotEmpty() && ownNickname.isNotEmpty()) {
        QrDisplayDialog(
            title = stringResource(R.string.qr_my_code),
            data = QrProtocol.encodeContact(ownUserId, ownNickname),
            subtitle = stringResource(R.string.qr_show_hint),
            onDismiss = { showMyQr.value = false },
        )
    }

    if (showQrScanner.value) {
        QrScannerDialog(
            onScanned = { raw ->
                showQrScanner.value = false
                val qr = QrProtocol.decode(raw)
                if (qr is QrProtocol.QrData.Contact) {
                    viewModel.addContactFromQr(qr.userId, qr.nickname)
                    Toast.makeText(context, R.string.qr_contact_added, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, R.string.qr_invalid, Toast.LENGTH_SHORT).show()
                }
            },
            onDismiss = { showQrScanner.value = false },
        )
    }
}

@Composable
private fun InviteStat(count: Int, labelRes: Int) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("$count", style = PhantomTypography.monoTitle, color = MaterialTheme.colorScheme.onSurface)
        Text(stringResource(labelRes), style = PhantomTypography.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun InviteRow(invite: Invite, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val (statusRes, statusColor) = when (invite.status) {
        InviteStatus.ACTIVE -> R.string.invite_active_status to colorScheme.primary
        InviteStatus.USED -> R.string.invite_used_status to colorScheme.onSurfaceVariant
        InviteStatus.EXPIRED -> R.string.invite_expired_status to colorScheme.error
    }
    SettingsCard(Modifier.hapticClickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(invite.code, style = PhantomTypography.monoBody, color = colorScheme.onSurface)
            Text(stringResource(statusRes), style = PhantomTypography.uiLabelStrong, color = statusColor)
        }
    }
}
