package org.evvato.sync.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.em
import dagger.hilt.android.EntryPointAccessors
import org.evvato.sync.R
import org.evvato.sync.network.router.TunnelSelectorState
import org.evvato.sync.network.tunnel.VpnDetector
import org.evvato.sync.ui.theme.Anim
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography

/**
 * Live indicator that surfaces the actual VPN posture: Phantom's own tunnel
 * direct, or a user-managed VPN.
 *
 * Pulses in the theme's green when the user's VPN is in play and in the
 * primary color otherwise; the label cross-fades when the posture changes.
 */
@Composable
fun NetworkStatusBadge(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context so the lookup runs once per context rather than on every recomposition.
    val selector = remember(context) {
        // The application context is used because the entry point is installed in
        // SingletonComponent.
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            NetworkStatusBadgeEntryPoint::class.java,
        ).tunnelSelector()
    }
    // Either the detector or the selector may report the user's own VPN.
    val state by selector.state.collectAsState()
    // A global flow, so it updates even when the selector state has not changed.
    val vpnActive by VpnDetector.vpnActive.collectAsState()
    val usingUserVpn = vpnActive ||
        state is TunnelSelectorState.ExternalVpnActive

    // The label depends only on usingUserVpn, so Crossfade animates only on a posture change.
    val labelRes = if (usingUserVpn) R.string.network_status_using_user_vpn else R.string.network_status_phantom_tunnel
    val phantom = PhantomTheme.colors
    val cs = MaterialTheme.colorScheme
    val baseColor = if (usingUserVpn) phantom.green else cs.primary

    // Gentle breath between a muted and a bright edge.
    val target = baseColor
    // The muted end keeps the hue and only lowers opacity, so the pulse reads as brightness, not a
    // colour shift.
    val mute = baseColor.copy(alpha = 0.55f)
    val transition = rememberInfiniteTransition(label = "network-status")
    // Reverse mode runs 2500 ms out and 2500 ms back, giving a 5 second breath cycle.
    val breath by transition.animateColor(
        initialValue = mute,
        targetValue = target,
        animationSpec = infiniteRepeatable(
            animation = tween(Anim.PULSE_MS, easing = Anim.ease),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "network-status-color",
    )

    // Crossfade keys on the resource id, so a colour change alone never triggers a fade.
    Crossfade(
        targetState = labelRes,
        modifier = modifier,
        animationSpec = tween(280),
        label = "network-status-text",
    ) { res ->
        Text(
            text = stringResource(res),
            style = PhantomTypography.caption,
            color = breath,
            letterSpacing = 0.15.em,
        )
    }
}
