/*
 * Renders a document attachment as a tappable card and, after the user confirms, passes the stored
 * file to another app for viewing. Tapping the card only sets showConfirm. The modal that follows
 * offers download or cancel, and download closes the modal before calling openDocumentFile with
 * the same Attachment.Document. That helper turns doc.dataUri into a FileProvider content URI,
 * wraps it in an ACTION_VIEW chooser titled with the document name, and reports exceptions in a
 * toast. The two remembered flags are the only state, and each card instance keeps its own pair.
 */
package org.evvato.sync.ui.components.bubble

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.PhantomModal
import org.evvato.sync.ui.theme.PhantomIcons
import org.evvato.sync.ui.theme.PhantomTypography
import org.evvato.sync.ui.theme.Shapes
import org.evvato.sync.ui.theme.Spacing
import org.evvato.sync.ui.theme.hapticClickable

/**
 * Nothing is returned or hoisted, so the caller cannot tell whether the modal is open or whether a
 * file was opened.
 */
@Composable
fun DocumentCard(doc: Attachment.Document) {
    val colorScheme = MaterialTheme.colorScheme
    // The context is read here during composition because LocalContext cannot be read inside the
    // click lambda that later passes it to openDocumentFile.
    val context = LocalContext.current
    // Both flags belong to this card's slot in composition and go back to false if the card leaves
    // composition.
    var showConfirm by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }

    // Clipping comes before background, so the tinted fill is drawn within the Shapes.imageCard
    // outline. The click modifier comes before padding, so taps on the padded margin also open the
    // modal.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.imageCard)
            .background(colorScheme.surfaceContainerLow.copy(alpha = 0.7f))
            .hapticClickable { showConfirm = true }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            PhantomIcons.fileText,
            stringResource(R.string.cd_document),
            modifier = Modifier.size(Spacing.iconLarge),
            tint = colorScheme.primary.copy(alpha = 0.8f),
        )

        // weight(1f) gives this column all the width left after the two icons and spacing. That is
        // why the name ellipsizes on one line instead of pushing the trailing icon out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                doc.name,
                style = PhantomTypography.subtitle,
                color = colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                formatFileSize(doc.size),
                style = PhantomTypography.monoSmall,
                color = colorScheme.onSurfaceVariant,
            )
        }

        // The spinner and the download icon use the same Spacing.circleButtonIconSmall size, so
        // swapping one for the other does not shift the row.
        if (isDownloading) {
            CircularProgressIndicator(
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                strokeWidth = 2.dp,
                color = colorScheme.primary,
            )
        } else {
            Icon(
                PhantomIcons.download,
                stringResource(R.string.cd_download),
                modifier = Modifier.size(Spacing.circleButtonIconSmall),
                tint = colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
        }
    }

    // The modal is composed only while showConfirm is true. The dismiss request, the download row
    // and the cancel row all set it back to false.
    if (showConfirm) {
        PhantomModal(
            onDismissRequest = { showConfirm = false },
            modifier = Modifier.width(280.dp),
            padding = PaddingValues(0.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PhantomIcons.fileText, null, modifier = Modifier.size(Spacing.circleButtonIconLarge), tint = colorScheme.primary)
                Column(modifier = Modifier.weight(1f)) {
                    // In the modal the name may wrap to two lines before ellipsizing, while the
                    // card shows only one line.
                    Text(doc.name, style = PhantomTypography.uiLabelStrong, color = colorScheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(formatFileSize(doc.size), style = PhantomTypography.monoSmall, color = colorScheme.onSurfaceVariant)
                }
            }

            // With the modal's padding set to zero, these 1dp dividers and the clickable rows
            // below span the full 280dp width.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colorScheme.outlineVariant))

            Row(
                modifier = Modifier.fillMaxWidth().hapticClickable {
                    // The modal is closed before the file is opened, so it disappears whether or
                    // not the open succeeds. A failure is reported only through the toast in
                    // openDocumentFile.
                    showConfirm = false
                    isDownloading = true
                    openDocumentFile(context, doc)
                    isDownloading = false
                }.padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PhantomIcons.download, null, modifier = Modifier.size(Spacing.iconSmall), tint = colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(Spacing.gap12))
                Text(stringResource(R.string.download_document), style = PhantomTypography.subtitle, color = colorScheme.onSurfaceVariant)
            }

            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colorScheme.outlineVariant))

            // Cancel only closes the modal, which has the same effect as dismissing it.
            Row(
                modifier = Modifier.fillMaxWidth().hapticClickable { showConfirm = false }.padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(PhantomIcons.x, null, modifier = Modifier.size(Spacing.iconSmall), tint = colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(Spacing.gap12))
                Text(stringResource(R.string.btn_cancel), style = PhantomTypography.subtitle, color = colorScheme.onSurfaceVariant)
            }
        }
    }
}

// Opens the local file via the app's FileProvider in a chooser; any failure is shown in a toast.
private fun openDocumentFile(context: android.content.Context, doc: Attachment.Document) {
    try {
        // dataUri is treated as a filesystem path, not parsed as a URI. getUriForFile throws
        // IllegalArgumentException for files outside the provider's configured paths, and the
        // catch below reports it.
        val file = File(doc.dataUri)
        // A missing file returns silently without a toast, unlike the failures handled by the
        // catch below.
        if (!file.exists()) return

        // The authority built here must match the provider declared in the app manifest. A
        // mismatch also makes getUriForFile throw, and the catch shows that message.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Data and type are set in one call because setData and setType each clear the other.
            // A type such as application/pdf limits the chooser to apps that declare that type.
            setDataAndType(uri, doc.mime)
            // This flag gives the app the user picks temporary read access to the content URI.
            // Without it, that app could not read the file through the provider.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // The chooser uses the document name as its title, so the system picker shows which file
        // is being opened.
        val chooser = Intent.createChooser(intent, doc.name)
        context.startActivity(chooser)
    } catch (e: Exception) {
        // localizedMessage can be null, so the exception's toString (its class name plus any
        // message) is used as the fallback text.
        Toast.makeText(context, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
    }
}
