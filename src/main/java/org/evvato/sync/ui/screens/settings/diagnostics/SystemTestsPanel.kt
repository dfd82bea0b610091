/*
 * Renders a settings diagnostics panel of on-device self-tests, each shown as a run/stop button
 * beside a status card, and drives them through SystemTestsViewModel. The panel collects the view
 * model's status map as Compose state, and every row looks up its own test id in that map,
 * treating a missing entry as Idle. Button taps call runTest or stopTest with the same id string,
 * so the ids here must match the keys the view model writes. Two local flags gate confirm dialogs:
 * one for the single network_forensics test and one for the full suite that includes it. A bottom
 * row runs the plain battery, copies a report and clears results.
 */
package org.evvato.sync.ui.screens.settings.diagnostics

import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.phantomCard

/**
 * On-device battery of self-tests. Each row runs one test; the right-hand card
 * goes Idle → Running → Ok / Fail.
 */
@Composable
fun SystemTestsPanel(
    modifier: Modifier = Modifier,
    viewModel: SystemTestsViewModel = hiltViewModel(),
) {
    // The map is keyed by test id string; collectAsState recomposes the whole panel on every new
    // map emission, and ids absent from the map fall back to Idle in each row below.
    val statuses by viewModel.statuses.collectAsState()
    // Plain remember keeps this flag across recompositions but not across a configuration change,
    // so an open dialog closes on rotation.
    var showForensicsDialog by remember { mutableStateOf(false) }
    // LocalContext can only be read during composition, not inside an onClick lambda, so it is
    // captured here and later handed to copyReport.
    val context = LocalContext.current
    // "Run full suite" runs the battery including the disruptive test, behind a confirm
    // dialog whose Confirm fires runAllIncludingDisruptive().
    var showFullDialog by remember { mutableStateOf(false) }

    // The dialog exists only while the flag is true; Confirm clears the flag before calling
    // runTest, so the dialog leaves on the next recomposition and network_forensics is started
    // only from this path.
    if (showForensicsDialog) {
        DisruptiveConfirmDialog(
            onConfirm = {
                showForensicsDialog = false
                viewModel.runTest("network_forensics")
            },
            onDismiss = { showForensicsDialog = false },
        )
    }
    // Same pattern as the forensics dialog: both the outside dismiss and the Cancel button only
    // clear the flag and never touch the view model.
    if (showFullDialog) {
        AlertDialog(
            onDismissRequest = { showFullDialog = false },
            title = { Text(stringResource(R.string.system_test_full_title)) },
            text = { Text(stringResource(R.string.system_test_full_message)) },
            confirmButton = {
                TextButton(onClick = {
                    showFullDialog = false
                    viewModel.runAllIncludingDisruptive()
                }) { Text(stringResource(R.string.system_test_full_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { showFullDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        )
    }

    // Vertical order is fixed: full-suite button, one row per test, then the action row.
    Column(modifier = modifier.fillMaxWidth()) {
        PhantomSectionLabel(stringResource(R.string.system_tests_section))

        // Run the whole battery, disruptive network-forensics included — gated behind the
        // confirm dialog. The plain "Run all" below calls runAll() instead.
        CtaButton(
            text = stringResource(R.string.system_tests_run_full),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            contentAlignment = Alignment.CenterStart,
            onClick = { showFullDialog = true },
        )
        Spacer(Modifier.height(Spacing.gap8))

        // Each row repeats its id in the status lookup and in both callbacks; all three must be
        // the same string, otherwise the card shows Idle while the view model reports progress
        // under another key.
        SystemTestRow(
            label = stringResource(R.string.system_test_room_db),
            testId = "room_db",
            status = statuses["room_db"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("room_db") },
            onStop = { viewModel.stopTest("room_db") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_byedpi),
            testId = "byedpi",
            status = statuses["byedpi"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("byedpi") },
            onStop = { viewModel.stopTest("byedpi") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_outbox_drain),
            testId = "outbox_drain",
            status = statuses["outbox_drain"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("outbox_drain") },
            onStop = { viewModel.stopTest("outbox_drain") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_freeze_probe),
            testId = "freeze_probe",
            status = statuses["freeze_probe"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("freeze_probe") },
            onStop = { viewModel.stopTest("freeze_probe") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_freeze_discriminator),
            testId = "freeze_discriminator",
            status = statuses["freeze_discriminator"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("freeze_discriminator") },
            onStop = { viewModel.stopTest("freeze_discriminator") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_threshold_discovery),
            testId = "threshold_discovery",
            status = statuses["threshold_discovery"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("threshold_discovery") },
            onStop = { viewModel.stopTest("threshold_discovery") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_http_transport),
            testId = "http_transport",
            status = statuses["http_transport"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("http_transport") },
            onStop = { viewModel.stopTest("http_transport") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_transport_combinations),
            testId = "transport_combinations",
            status = statuses["transport_combinations"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("transport_combinations") },
            onStop = { viewModel.stopTest("transport_combinations") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_config_attest),
            testId = "config_attest",
            status = statuses["config_attest"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("config_attest") },
            onStop = { viewModel.stopTest("config_attest") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_router_anomaly),
            testId = "router_anomaly",
            status = statuses["router_anomaly"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("router_anomaly") },
            onStop = { viewModel.stopTest("router_anomaly") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_verdict),
            testId = "verdict",
            status = statuses["verdict"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("verdict") },
            onStop = { viewModel.stopTest("verdict") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_xray),
            testId = "xray",
            status = statuses["xray"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("xray") },
            onStop = { viewModel.stopTest("xray") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_tunnel_router),
            testId = "tunnel_router",
            status = statuses["tunnel_router"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("tunnel_router") },
            onStop = { viewModel.stopTest("tunnel_router") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_websocket),
            testId = "websocket",
            status = statuses["websocket"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("websocket") },
            onStop = { viewModel.stopTest("websocket") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_doh),
            testId = "doh",
            status = statuses["doh"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("doh") },
            onStop = { viewModel.stopTest("doh") },
        )
        SystemTestRow(
            label = stringResource(R.string.system_test_method_prober),
            testId = "method_prober",
            status = statuses["method_prober"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { viewModel.runTest("method_prober") },
            onStop = { viewModel.stopTest("method_prober") },
        )
        // Network-forensics self-test is disruptive: Run opens a confirm dialog first, and its
        // idle card shows the needs-confirm hint.
        val needsConfirmHint = stringResource(R.string.system_test_status_needs_confirm)
        // Unlike the rows above, Run here only opens the confirm dialog, while Stop goes straight
        // to the view model because stopping needs no confirmation; the placeholder makes the idle
        // card visible with the hint text.
        SystemTestRow(
            label = stringResource(R.string.system_test_network_forensics),
            testId = "network_forensics",
            status = statuses["network_forensics"] ?: SystemTestsViewModel.TestStatus.Idle,
            onRun = { showForensicsDialog = true },
            onStop = { viewModel.stopTest("network_forensics") },
            idlePlaceholder = needsConfirmHint,
        )

        Spacer(Modifier.height(Spacing.gap8))

        // Run all + Copy report + Clear.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
            verticalAlignment = Alignment.Top,
        ) {
            // All three buttons take weight(1f), so they share the row width equally, for example
            // a third each.
            CtaButton(
                text = stringResource(R.string.system_tests_run_all),
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
                onClick = { viewModel.runAll() },
            )
            // Uses the context captured at composition time, since this lambda runs outside
            // composition.
            CtaButton(
                text = stringResource(R.string.system_tests_copy_report),
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
                onClick = { viewModel.copyReport(context) },
            )
            // Resets results through the view model; the cards change only when the status map it
            // exposes is re-emitted.
            CtaButton(
                text = stringResource(R.string.system_tests_clear),
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
                onClick = { viewModel.clearAll() },
            )
        }
    }
}

/**
 * Lays out one test as a left button and a right status card, each taking half the row width via
 * weight(1f) and at least 48dp tall. The button's text and click handler both flip with the
 * status: while Running it shows the stop label and calls onStop, otherwise it shows the test
 * label and calls onRun. A 6dp spacer follows every row.
 */
@Composable
private fun SystemTestRow(
    label: String,
    testId: String,
    status: SystemTestsViewModel.TestStatus,
    onRun: () -> Unit,
    onStop: () -> Unit,
    idlePlaceholder: String? = null,
) {
    // Only Running switches the button to Stop; Idle, Ok and Fail all show the label and call
    // onRun, so re-running a finished test is a single tap.
    val isRunning = status is SystemTestsViewModel.TestStatus.Running
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text and onClick are picked from the same isRunning value, so when the status changes a
        // recomposition swaps both together.
        CtaButton(
            text = if (isRunning) stringResource(R.string.system_test_btn_stop) else label,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            contentAlignment = Alignment.CenterStart,
            onClick = if (isRunning) onStop else onRun,
        )
        StatusCard(
            status = status,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            idlePlaceholder = idlePlaceholder,
        )
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * Maps a TestStatus to an icon, tint and text and draws them in a padded card, spinning the icon
 * while the test runs. An Idle status with no placeholder draws an empty card that still keeps the
 * row height; with a placeholder, Idle shows a minus icon and the hint.
 */
@Composable
private fun StatusCard(
    status: SystemTestsViewModel.TestStatus,
    modifier: Modifier = Modifier,
    /** When non-null, shown next to the minus icon in the Idle state.
     *  Null (the default, every normal row) leaves the card empty while idle. */
    idlePlaceholder: String? = null,
) {
    // Theme colors supply the status tints (orange, green, red), while the Material scheme
    // supplies the neutral idle tint and the text color.
    val t = PhantomTheme.colors
    val cs = MaterialTheme.colorScheme
    // True only for Idle without a placeholder; Idle with a placeholder is treated as visible
    // content and goes through the normal icon-and-text path.
    val isIdle = status is SystemTestsViewModel.TestStatus.Idle && idlePlaceholder == null
    // Used as an expression without else, this when must cover every TestStatus subtype, so adding
    // one forces a new branch here. Ok and Fail text are both cut to 120 characters before
    // display, for example a 200-character failure message shows only its first 120 characters.
    val (icon, iconTint, labelText) = when (status) {
        // Only reached visibly when an idlePlaceholder is set (e.g. "needs confirmation").
        is SystemTestsViewModel.TestStatus.Idle -> Triple(
            PhantomIcons.minus,
            cs.onSurfaceVariant,
            idlePlaceholder.orEmpty(),
        )
        is SystemTestsViewModel.TestStatus.Running -> Triple(
            PhantomIcons.refreshCw,
            t.orange,
            stringResource(R.string.system_test_status_running),
        )
        is SystemTestsViewModel.TestStatus.Ok -> Triple(PhantomIcons.check, t.green, status.label.take(120))
        is SystemTestsViewModel.TestStatus.Fail -> Triple(PhantomIcons.close, t.red, status.message.take(120))
    }
    // Spin animation for Running
    val spinAngle = if (status is SystemTestsViewModel.TestStatus.Running) {
        // The transition is composed only inside this branch, so when the status leaves Running it
        // leaves composition and the angle falls back to 0f; the next Running state starts the
        // spin again from 0.
        val transition = androidx.compose.animation.core.rememberInfiniteTransition(label = "spinner")
        // Animates 0 to 360 degrees in 800ms with linear easing and Restart, giving one full turn
        // every 0.8s, about 450 degrees per second; since 360 and 0 are the same orientation, the
        // wrap is seamless.
        val a by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = androidx.compose.animation.core.infiniteRepeatable(
                animation = androidx.compose.animation.core.tween(800,
                    easing = androidx.compose.animation.core.LinearEasing),
                repeatMode = androidx.compose.animation.core.RepeatMode.Restart,
            ),
            label = "spin",
        )
        // Reading the animated value here, during composition, recomposes StatusCard on each
        // animation frame while Running; the resulting number is then used inside graphicsLayer.
        a
    } else 0f

    // CenterStart keeps the icon and text left-aligned and vertically centred within the 48dp
    // minimum height set by the caller.
    Box(
        modifier = modifier
            .phantomCard(shape = Shapes.settingsCard)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (!isIdle) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.gap8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentDescription is null, so screen readers rely on the adjacent text; the
                // rotation is a draw-layer transform and does not change the icon's measured size,
                // and non-running states pass 0f.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(Spacing.iconMedium)
                        .graphicsLayer { rotationZ = spinAngle },
                    tint = iconTint,
                )
                // Text color is the same for every status; only the icon tint carries the status
                // color, and long text is limited to four lines with an ellipsis after the
                // character truncation above.
                Text(
                    text = labelText,
                    color = cs.onSurface,
                    style = PhantomTypography.mono,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Confirm dialog for the disruptive network-forensics self-test. Confirm runs it;
 * dismiss only closes the dialog.
 */
@Composable
private fun DisruptiveConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest and the Cancel button both call onDismiss, so a back press or a tap outside
    // behaves exactly like Cancel and never starts the test.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
        title = { Text(stringResource(R.string.system_test_disruptive_title)) },
        text = { Text(stringResource(R.string.system_test_disruptive_message)) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.system_test_disruptive_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
    )
}
