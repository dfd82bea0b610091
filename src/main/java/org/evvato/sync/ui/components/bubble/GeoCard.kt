/*
 * Shows a location attachment as a tappable card with a red pin, a title and the coordinates at
 * six decimals, and opens an action modal when tapped. One remembered boolean, showConfirm,
 * controls the modal: the card's click sets it true, and dismissal and every action row set it
 * false. The four rows open the point in an external map app, pass it to the compass launcher
 * taken from the composition local, copy the coordinates to the clipboard with a toast, or simply
 * close. All actions read lat and lng from the same Geo value the card displays.
 */
package org.evvato.sync.ui.components.bubble

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.navigation.LocalCompassLauncher
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTheme
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

@Composable
fun GeoCard(geo: Attachment.Geo) {
    val c = MaterialTheme.colorScheme
    val phantom = PhantomTheme.colors
    val context = LocalContext.current
    val openCompass = LocalCompassLauncher.current
    // Held with remember, so the open state survives recomposition but not recreation of the
    // activity, such as a configuration change, because it is not rememberSaveable.
    var showConfirm by remember { mutableStateOf(false) }

    // Modifier order matters here: clip comes before background so the tinted fill follows the
    // card shape, and padding comes after the clickable so the padded margin is also part of the
    // tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.imageCard)
            .background(c.surfaceContainerLow.copy(alpha = 0.7f))
            .hapticClickable { showConfirm = true }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = PhantomIcons.mapPin,
            contentDescription = stringResource(R.string.cd_location),
            modifier = Modifier.size(Spacing.iconLarge),
            tint = phantom.red,
        )
        Column {
            Text(
                text = stringResource(R.string.attachment_geolocation),
                style = PhantomTypography.subtitle,
                color = c.onSurface,
            )
            // Rounds each value to six decimals with the default locale, e.g. 48.8583701,
            // 2.2944813 becomes "48.858370, 2.294481"; under a locale with decimal commas the
            // digits use commas too.
            Text(
                text = String.format("%.6f, %.6f", geo.lat, geo.lng),
                style = PhantomTypography.monoSmall,
                color = c.onSurfaceVariant,
            )
        }
    }

    // The modal is composed only while the flag is true; onDismissRequest clears it, the same as
    // the Cancel row.
    if (showConfirm) {
        // Zero padding lets the header, dividers and action rows reach the modal's edges; each
        // block adds its own horizontal inset of 16dp instead.
        PhantomModal(
            onDismissRequest = { showConfirm = false },
            modifier = Modifier.width(280.dp),
            padding = PaddingValues(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null description keeps the header icon silent for accessibility, since the
                // title text beside it already names the content.
                Icon(
                    imageVector = PhantomIcons.mapPin,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.circleButtonIconLarge),
                    tint = phantom.red,
                )
                Column {
                    Text(
                        text = stringResource(R.string.attachment_geolocation),
                        style = PhantomTypography.uiLabelStrong,
                        color = c.onSurface,
                    )
                    Text(
                        text = String.format("%.6f, %.6f", geo.lat, geo.lng),
                        style = PhantomTypography.monoSmall,
                        color = c.onSurfaceVariant,
                    )
                }
            }

            // Bottom padding separates this prompt from the first divider, which has no spacing of
            // its own.
            Text(
                text = stringResource(R.string.open_location_confirm),
                style = PhantomTypography.uiLabel,
                color = c.onSurfaceVariant,
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp),
            )

            // A one-pixel-tall rule in the outline colour; the same box repeats between every pair
            // of action rows.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.outlineVariant),
            )

            // Clears the flag first so the modal closes whatever happens next. The URI
            // interpolates the raw Double values, not the formatted text, so it keeps full
            // precision and always uses dots, e.g.
            // geo:48.8583701,2.2944813?q=48.8583701,2.2944813, with the same point as both centre
            // and query. A chooser is always shown, and if no activity can start, the exception is
            // caught and nothing further happens.
            val openMap = {
                showConfirm = false
                val geoUri = Uri.parse("geo:${geo.lat},${geo.lng}?q=${geo.lat},${geo.lng}")
                val intent = Intent(Intent.ACTION_VIEW, geoUri)
                val chooser = Intent.createChooser(intent, context.getString(R.string.open_on_map))
                try { context.startActivity(chooser) } catch (_: ActivityNotFoundException) { }
            }
            // The click sits on the full-width row before padding, so any tap across the row,
            // including its margins, triggers the action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .hapticClickable(onClick = openMap)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = PhantomIcons.mapPin,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = c.onSurfaceVariant,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.open_on_map),
                    style = PhantomTypography.subtitle,
                    color = c.onSurfaceVariant,
                )
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.outlineVariant),
            )

            // Closes the modal, then hands the unrounded coordinates to the launcher supplied
            // through LocalCompassLauncher; what it opens is decided by that provider.
            val navigate = {
                showConfirm = false
                openCompass(geo.lat, geo.lng)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .hapticClickable(onClick = navigate)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = PhantomIcons.navigation,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = c.onSurfaceVariant,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.compass_title),
                    style = PhantomTypography.subtitle,
                    color = c.onSurfaceVariant,
                )
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.outlineVariant),
            )

            // Copies exactly the six-decimal text the card shows, under the clip label
            // "coordinates", then shows a short toast. Unlike the other actions it clears the flag
            // last, but all steps run in the same click, so the modal still closes once the
            // handler returns.
            val copy = {
                val coords = String.format("%.6f, %.6f", geo.lat, geo.lng)
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("coordinates", coords))
                Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
                showConfirm = false
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .hapticClickable(onClick = copy)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = PhantomIcons.copy,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = c.onSurfaceVariant,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.copy_coordinates),
                    style = PhantomTypography.subtitle,
                    color = c.onSurfaceVariant,
                )
            }

            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.outlineVariant),
            )

            // Only closes the modal; nothing about the attachment is changed.
            val cancel = { showConfirm = false }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .hapticClickable(onClick = cancel)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = PhantomIcons.x,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.iconSmall),
                    tint = c.onSurfaceVariant,
                )
                Spacer(Modifier.width(Spacing.gap12))
                Text(
                    text = stringResource(R.string.btn_cancel),
                    style = PhantomTypography.subtitle,
                    color = c.onSurfaceVariant,
                )
            }
        }
    }
}
