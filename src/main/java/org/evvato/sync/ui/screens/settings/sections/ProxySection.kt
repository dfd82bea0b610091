/*
 * Renders the proxy part of the settings screen as a stateless composable. Every value shown comes
 * in as a parameter, and every edit leaves through a matching callback, so the caller owns the
 * proxy settings and must pass updated values back before the fields change. A header row holds
 * the enable toggle. Only while it is on does the card add type tabs, address and port inputs,
 * username and password inputs, and a hint line. The port callback receives an already filtered
 * string, while the other text callbacks receive input unchanged.
 */
package org.evvato.sync.ui.screens.settings.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomToggle
import org.evvato.sync.ui.screens.settings.components.ProxyInput
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable
import org.evvato.sync.ui.theme.withHexAlpha

/**
 * Keeps no remembered state of its own, so recomposition with new parameters is the only way its
 * display changes.
 */
@Composable
fun ProxySection(
    proxyEnabled: Boolean,
    proxyType: String,
    proxyAddress: String,
    proxyPort: String,
    proxyUsername: String,
    proxyPassword: String,
    onToggleEnabled: (Boolean) -> Unit,
    onTypeChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onPortChange: (String) -> Unit,
    onUsernameChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit
) {
    // Read once so every child in the card draws from the same scheme during this composition.
    val colorScheme = MaterialTheme.colorScheme
    PhantomSectionLabel(stringResource(R.string.section_proxy))
    Spacer(modifier = Modifier.height(8.dp))
    SettingsCard {
        // Enable toggle row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.custom_proxy),
                color = colorScheme.onSurface,
                style = PhantomTypography.uiLabelStrong
            )
            // The toggle does not change proxyEnabled itself; the caller must pass the new value
            // back before the fields below appear or vanish.
            PhantomToggle(checked = proxyEnabled, onCheckedChange = onToggleEnabled)
        }

        // When off, the detail fields leave the composition entirely, but their values live in the
        // caller and are not cleared here, so turning the proxy back on shows them again.
        if (proxyEnabled) {
            Spacer(modifier = Modifier.height(10.dp))

            // Proxy type tabs
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.label_type),
                    color = colorScheme.onSurfaceVariant,
                    style = PhantomTypography.caption
                )
                // Each literal is both the tab label and the exact value sent to onTypeChange, so
                // a stored proxyType must match one of these strings for a tab to light up.
                for (pt in listOf("socks5", "https")) {
                    // Exact, case-sensitive comparison: a proxyType such as "SOCKS5" or an empty
                    // string highlights no tab.
                    val active = proxyType == pt
                    Text(
                        text = pt,
                        color = if (active) colorScheme.primary else colorScheme.onSurfaceVariant,
                        style = PhantomTypography.caption,
                        modifier = Modifier
                            .clip(Shapes.small)
                            .background(
                                if (active) colorScheme.primary.copy(alpha = 0.07f)
                                else Color.Transparent
                            )
                            .border(
                                1.dp,
                                if (active) colorScheme.primary.withHexAlpha(64)
                                else colorScheme.outlineVariant,
                                Shapes.small
                            )
                            .hapticClickable { onTypeChange(pt) }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(Spacing.gap8))

            // Address & Port row
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Weights 2f and 1f split the row width left after the 8 dp gap, giving the
                // address two thirds and the port one third.
                ProxyInput(
                    label = stringResource(R.string.label_address),
                    value = proxyAddress,
                    onValueChange = onAddressChange,
                    placeholder = stringResource(R.string.placeholder_address),
                    modifier = Modifier.weight(2f),
                    keyboardType = KeyboardType.Uri
                )
                // Filtering runs before the callback, so pasting "80a80" sends "8080", and typing
                // a sixth digit after "12345" yields "123456", which is cut back to "12345". The
                // Number keyboard type is only a hint and does not by itself block pasted letters.
                ProxyInput(
                    label = stringResource(R.string.label_port),
                    value = proxyPort,
                    onValueChange = { raw ->
                        // Digits only, at most 5 characters.
                        val digits = raw.filter { it.isDigit() }.take(5)
                        onPortChange(digits)
                    },
                    placeholder = stringResource(R.string.placeholder_port),
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Number
                )
            }

            Spacer(modifier = Modifier.height(Spacing.gap8))

            // Username & Password row
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights give the username and password fields the same width.
                ProxyInput(
                    label = stringResource(R.string.label_proxy_username),
                    value = proxyUsername,
                    onValueChange = onUsernameChange,
                    placeholder = stringResource(R.string.placeholder_proxy_username),
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Ascii
                )
                // isPassword is passed through to ProxyInput; how the value is hidden is up to
                // that component.
                ProxyInput(
                    label = stringResource(R.string.label_proxy_password),
                    value = proxyPassword,
                    onValueChange = onPasswordChange,
                    placeholder = stringResource(R.string.placeholder_proxy_password),
                    modifier = Modifier.weight(1f),
                    keyboardType = KeyboardType.Password,
                    isPassword = true
                )
            }

            Spacer(modifier = Modifier.height(Spacing.gap8))

            // Hint
            Text(
                text = stringResource(R.string.proxy_hint),
                color = colorScheme.onSurfaceVariant,
                lineHeight = 12.6.sp,
                style = PhantomTypography.caption.copy(fontSize = 9.sp)
            )
        }
    }
    // This fixed 24 dp gap follows the card whether or not the proxy is enabled, separating the
    // section from what comes next in the caller's layout.
    Spacer(modifier = Modifier.height(24.dp))
}
