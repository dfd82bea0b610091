package org.evvato.sync.ui.screens.compass

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import org.evvato.sync.R
import org.evvato.sync.ui.components.CtaButton
import org.evvato.sync.ui.components.PhantomScrollScaffold
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Spacing

private val DIRECTIONS = listOf(
    R.string.compass_dir_n, R.string.compass_dir_ne, R.string.compass_dir_e, R.string.compass_dir_se,
    R.string.compass_dir_s, R.string.compass_dir_sw, R.string.compass_dir_w, R.string.compass_dir_nw,
)

/** Eight-point name of a 0–360° bearing. */
private fun directionOf(deg: Float): Int = DIRECTIONS[(((deg % 360f + 360f) % 360f + 22.5f) / 45f).toInt() % 8]

/**
 * Heading against true north, the location fix and a target point. [initialLat]/[initialLng] come
 * from the `compass?lat&lng` route (a shared geo point) and become the target.
 */
@Composable
fun CompassScreen(onBack: () -> Unit, initialLat: Double? = null, initialLng: Double? = null) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    var hasPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPermission = it }
    val state = rememberCompassState(hasPermission)
    LaunchedEffect(initialLat, initialLng) {
        if (initialLat != null && initialLng != null) state.setTarget(initialLat, initialLng)
    }

    PhantomScrollScaffold(title = stringResource(R.string.compass_title), onBack = onBack) { bottom, top ->
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(top = top + 16.dp, bottom = bottom).padding(horizontal = Spacing.screenHorizontal),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "${state.azimuthDeg.toInt()}° ${stringResource(directionOf(state.azimuthDeg))}",
                style = PhantomTypography.monoTitle,
                color = colors.onSurface,
            )
            if (state.needsCalibration) {
                Text(stringResource(R.string.compass_cal_hint), style = PhantomTypography.uiLabel, color = colors.error)
            }
            SettingsCard {
                Text(stringResource(R.string.compass_coordinates), style = PhantomTypography.sectionLabel, color = colors.primary)
                val cur = state.current
                when {
                    !hasPermission -> {
                        Text(stringResource(R.string.compass_permission_rationale), style = PhantomTypography.uiLabel, color = colors.onSurfaceVariant)
                        CtaButton(text = stringResource(R.string.compass_grant), modifier = Modifier.fillMaxWidth()) {
                            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        }
                    }
                    cur == null -> Text(stringResource(R.string.compass_getting_location), style = PhantomTypography.uiLabel, color = colors.onSurfaceVariant)
                    else -> Text("%.5f, %.5f".format(cur.latitude, cur.longitude), style = PhantomTypography.monoBody, color = colors.onSurface)
                }
            }
            SettingsCard {
                Text(stringResource(R.string.compass_to_point), style = PhantomTypography.sectionLabel, color = colors.primary)
                val target = state.target
                if (target == null) {
                    Text(stringResource(R.string.compass_set_hint), style = PhantomTypography.uiLabel, color = colors.onSurfaceVariant)
                } else {
                    Text("%.5f, %.5f".format(target.latitude, target.longitude), style = PhantomTypography.monoBody, color = colors.onSurface)
                    val distance = state.distanceMeters
                    val bearing = state.targetBearingDeg
                    if (distance != null && bearing != null) {
                        val shown = if (distance >= 1000f) "%.1f %s".format(distance / 1000f, stringResource(R.string.compass_unit_km))
                        else "${distance.toInt()} ${stringResource(R.string.compass_unit_m)}"
                        Text("$shown · ${bearing.toInt()}° ${stringResource(directionOf(bearing))}", style = PhantomTypography.monoBody, color = colors.onSurface)
                    }
                    state.approaching?.let {
                        Text(
                            stringResource(if (it) R.string.compass_approaching else R.string.compass_receding),
                            style = PhantomTypography.uiLabel,
                            color = if (it) colors.primary else colors.error,
                        )
                    }
                }
                CtaButton(
                    text = stringResource(if (target == null) R.string.compass_set_point else R.string.compass_action_update),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.hasFix,
                ) { state.dropPointHere() }
                if (target != null) {
                    CtaButton(text = stringResource(R.string.compass_action_remove), modifier = Modifier.fillMaxWidth()) { state.clearTarget() }
                }
            }
        }
    }
}
