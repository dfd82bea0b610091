package org.evvato.sync.ui.screens.settings.diagnostics

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.serialization.json.Json
import org.evvato.sync.R
import org.evvato.sync.data.diagnostics.DiagnosticsSnapshot
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

/** Route "diagnostics": the device/network snapshot with copy and send, the test ByeDPI proxy and the system tests. */
@Composable
fun DiagnosticsScreen(
    navController: NavController,
    viewModel: DiagnosticsViewModel = hiltViewModel(),
) {
    val snapshot by viewModel.snapshot.collectAsState()
    val sendState by viewModel.sendState.collectAsState()
    val byeDpiState by viewModel.byeDpiState.collectAsState()
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val none = stringResource(R.string.diagnostics_none)

    PhantomScrollScaffold(title = stringResource(R.string.diagnostics_title), onBack = { navController.popBackStack() }) { bottom, top ->
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(top = top, bottom = bottom).padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            snapshot?.let { s ->
                Section(stringResource(R.string.diagnostics_section_tunnel)) {
                    Field(R.string.diagnostics_label_tunnel_state, s.tunnelState)
                    Field(R.string.diagnostics_label_endpoint, s.tunnelEndpoint ?: none)
                    Field(R.string.diagnostics_label_probe_rtt, s.tunnelLastProbeRttMs?.let { "$it ms" } ?: none)
                    Field(R.string.diagnostics_label_socks_port, s.socksPort?.toString() ?: none)
                }
                Section(stringResource(R.string.diagnostics_section_websocket)) {
                    Field(R.string.diagnostics_label_ws_state, s.wsState)
                }
                Section(stringResource(R.string.diagnostics_section_network)) {
                    Field(R.string.diagnostics_label_network_type, s.networkType)
                    Field(R.string.diagnostics_label_vpn_active, s.isVpnActive.toString())
                }
                Section(stringResource(R.string.diagnostics_section_app)) {
                    Field(R.string.diagnostics_label_version, "${s.appVersionName} (${s.appVersionCode})")
                    Field(R.string.diagnostics_label_device, s.deviceModel)
                    Field(R.string.diagnostics_label_android, s.androidVersion)
                    Field(R.string.diagnostics_label_captured_at, java.util.Date(s.capturedAt).toString())
                }
                Section(stringResource(R.string.diagnostics_section_errors)) {
                    if (s.recentErrors.isEmpty()) Text(stringResource(R.string.diagnostics_no_errors), style = PhantomTypography.bodyText, color = colors.onSurfaceVariant)
                    s.recentErrors.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.onSurface) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                    CtaButton(text = stringResource(R.string.diagnostics_btn_copy), modifier = Modifier.weight(1f)) {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("diagnostics", Json.encodeToString(DiagnosticsSnapshot.serializer(), s)))
                        Toast.makeText(context, context.getString(R.string.diagnostics_copied), Toast.LENGTH_SHORT).show()
                    }
                    CtaButton(
                        text = stringResource(R.string.diagnostics_btn_send),
                        modifier = Modifier.weight(1f),
                        enabled = sendState != DiagnosticsViewModel.SendState.SENDING,
                    ) { viewModel.send() }
                }
                when (sendState) {
                    DiagnosticsViewModel.SendState.SENT -> Text(stringResource(R.string.diagnostics_send_ok), color = colors.primary)
                    DiagnosticsViewModel.SendState.ERROR -> Text(stringResource(R.string.diagnostics_send_error), color = colors.error)
                    else -> Unit
                }
            }

            Section(stringResource(R.string.byedpi_section)) {
                Text(
                    when (val b = byeDpiState) {
                        DiagnosticsViewModel.ByeDpiState.Idle -> stringResource(R.string.byedpi_state_idle)
                        DiagnosticsViewModel.ByeDpiState.Starting -> stringResource(R.string.byedpi_state_starting)
                        DiagnosticsViewModel.ByeDpiState.Ok -> stringResource(R.string.byedpi_state_ok)
                        is DiagnosticsViewModel.ByeDpiState.Error -> stringResource(R.string.byedpi_state_error) + ": " + b.message
                    },
                    style = PhantomTypography.bodyText,
                    color = colors.onSurface,
                )
                if (byeDpiState == DiagnosticsViewModel.ByeDpiState.Idle) {
                    CtaButton(text = stringResource(R.string.byedpi_btn_start), modifier = Modifier.fillMaxWidth()) { viewModel.startByeDpi() }
                } else {
                    CtaButton(text = stringResource(R.string.byedpi_btn_stop), modifier = Modifier.fillMaxWidth()) { viewModel.stopByeDpi() }
                }
            }

            SystemTestsPanel()
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    SettingsCard {
        Text(title, style = PhantomTypography.sectionLabel, color = MaterialTheme.colorScheme.primary)
        content()
    }
}

@Composable
private fun Field(labelRes: Int, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(stringResource(labelRes), style = PhantomTypography.bodyText, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = PhantomTypography.bodyText, color = MaterialTheme.colorScheme.onSurface)
    }
}
