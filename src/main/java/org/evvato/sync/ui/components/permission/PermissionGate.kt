package org.evvato.sync.ui.components.permission

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.theme.PhantomTypography

/**
 * Drives the full request-and-recover flow for one [AppPermission], once on entry:
 *
 *  1. If it's already granted, or it isn't a real runtime permission, → call [onGranted] immediately.
 *  2. Otherwise → fire the system dialog.
 *  3. If the user grants → call [onGranted].
 *  4. If denied and Android still allows asking again → call [onCancel] (caller's UI absorbs the no).
 *  5. If denied and Android says "don't ask again" → render a phantom modal with
 *     two options: [Cancel] returns control to the caller, and [GO TO SETTINGS] deep-links
 *     into the app's system info screen for manual recovery.
 *
 * The gate renders **nothing** itself — the modal only appears in situation 5.
 */
@Composable
fun PermissionGate(
    permission: AppPermission,
    onGranted: () -> Unit,
    onCancel: () -> Unit,
) {
    // A requester is still used here because it owns the launcher and the blocked modal, which
    // render from this composable.
    val request = rememberPermissionRequester(permission, onGranted, onCancel)
    // Keyed on Unit, so the request runs once per entry into composition, not when permission or
    // the callbacks change.
    LaunchedEffect(Unit) { request() }
}

/**
 * The button-facing variant. Returns a callback that performs the entire flow described
 * above when invoked — first re-checking the permission state (so a button that was rendered
 * before a permission flip doesn't fire a redundant system dialog), then launching the OS
 * prompt if needed, and falling back to the blocked-permission modal when the OS won't ask again.
 */
@Composable
fun rememberPermissionRequester(
    permission: AppPermission,
    onGranted: () -> Unit,
    onCancel: () -> Unit = {},
): () -> Unit {
    val context = LocalContext.current
    // The context-wrapper chain is walked once per context.
    val activity = remember(context) { context.findActivity() }
    val currentGranted = rememberUpdatedState(onGranted)
    val currentCancel = rememberUpdatedState(onCancel)

    var showBlockedDialog by remember { mutableStateOf(false) }
    // Whether this requester launched the system dialog and hasn't reported an outcome yet;
    // launcher results arriving while it's false are ignored.
    var requestInFlight by rememberSaveable { mutableStateOf(false) }

    // Results are consumed only while requestInFlight is true, so a result that arrives after the
    // flow already reported an outcome never fires a second callback.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!requestInFlight) return@rememberLauncherForActivityResult
        when {
            granted -> {
                requestInFlight = false
                currentGranted.value.invoke()
            }
            // Granted false — shouldShowRequestPermissionRationale tells a plain denial
            // (still grantable) apart from a "don't ask again" lockout.
            activity?.shouldShowRequestPermissionRationale(permission.manifestName()) == true -> {
                requestInFlight = false
                currentCancel.value.invoke()
            }
            else -> {
                // requestInFlight stays true here so that closing the modal, through either
                // button, reports exactly one onCancel for this request.
                showBlockedDialog = true
            }
        }
    }

    // Keyed on launcher, permission and activity only; the callbacks are read through
    // rememberUpdatedState, so a caller passing fresh lambdas each recomposition neither recreates
    // this function nor invokes stale ones.
    return remember(launcher, permission, activity) {
        {
            when {
                // Non-runtime permissions are never sent to the launcher and go straight to
                // onGranted.
                !permission.isRuntimePermission -> currentGranted.value.invoke()
                // The state is read at call time, not at composition, so a permission granted
                // since the button was drawn skips the system dialog.
                ContextCompat.checkSelfPermission(context, permission.manifestName()) ==
                    PackageManager.PERMISSION_GRANTED -> {
                    currentGranted.value.invoke()
                }
                else -> {
                    // The flag must be set before launch; a result seen while it is still false
                    // would be dropped and no callback would run.
                    requestInFlight = true
                    launcher.launch(permission.manifestName())
                }
            }
        }
    }
        .also {
            // The blocked-permission modal is rendered from this composable's tail.
            if (showBlockedDialog) {
                // Shared by the modal's dismiss and the Cancel button, so both paths clear the
                // flag and report onCancel at most once.
                val closeDialog = {
                    showBlockedDialog = false
                    if (requestInFlight) {
                        requestInFlight = false
                        currentCancel.value.invoke()
                    }
                }
                PhantomModal(
                    closeDialog,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = stringResource(permission.titleRes),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        style = PhantomTypography.uiLabelStrong,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(permission.bodyRes),
                        style = PhantomTypography.uiLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = closeDialog) {
                            Text("Cancel")
                        }
                        // Going to Settings still ends this request with onCancel; the caller sees
                        // no grant here and must check again later.
                        TextButton(onClick = {
                            showBlockedDialog = false
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                data = Uri.fromParts("package", context.packageName, null)
                                // The context may not be an Activity, and starting an activity
                                // from a non-Activity context requires NEW_TASK.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            runCatching { context.startActivity(intent) }
                            if (requestInFlight) {
                                requestInFlight = false
                                currentCancel.value.invoke()
                            }
                        }) {
                            Text("GO TO SETTINGS")
                        }
                    }
                }
            }
        }
}

/**
 * Compose can supply a ContextWrapper around the Activity, so the chain is unwrapped; null when no
 * Activity is found, and the rationale check then treats every denial as blocked.
 */
internal fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
