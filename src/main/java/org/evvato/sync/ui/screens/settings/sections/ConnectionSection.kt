/*
 * Draws the connection settings block: whether exact alarms (used to keep the connection's
 * reconnect timers on time) are allowed, with a row that opens the system page to allow them.
 */
package org.evvato.sync.ui.screens.settings.sections

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.ui.components.PhantomSectionLabel
import org.evvato.sync.ui.screens.settings.components.SettingsCard
import org.evvato.sync.ui.screens.settings.components.SettingsRow

/**
 * Settings → CONNECTION section.
 */
@Composable
fun ConnectionSection() {
    val context = LocalContext.current
    val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val exactAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
    PhantomSectionLabel(stringResource(R.string.section_connection))
    Spacer(Modifier.height(8.dp))
    if (exactAllowed) {
        SettingsCard {
            Text(stringResource(R.string.label_exact_alarms), color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(R.string.hint_exact_alarms_on), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        SettingsRow(label = stringResource(R.string.label_exact_alarms), onClick = {
            runCatching {
                context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName)))
            }
        })
        Text(stringResource(R.string.hint_exact_alarms_off), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Spacer(Modifier.height(24.dp))
}
