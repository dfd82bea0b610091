/*
 * Builds the attachment sources a screen can trigger, each wrapped in an activity-result launcher
 * or a permission request, and bundles them into AttachmentLaunchers. Gallery and file picks are
 * checked against MAX_ATTACHMENT_BYTES before an Attachment is built and passed to onAttachment. A
 * gallery image is first handed, with a folder under the app's files directory, to
 * copyAndFixOrientation on an IO coroutine. Location uses a cached fix if one exists and otherwise
 * waits for one fresh update. Camera and microphone only request permission and then call the
 * caller's callbacks.
 */
package org.evvato.sync.ui.screens.common

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.evvato.sync.R
import org.evvato.sync.data.model.Attachment
import org.evvato.sync.ui.components.copyAndFixOrientation
import org.evvato.sync.ui.components.permission.AppPermission
import org.evvato.sync.ui.components.permission.rememberPermissionRequester
import org.evvato.sync.ui.screens.chat.components.queryUriInfo

/**
 * 10 MiB, which is 10,485,760 bytes. A pick is rejected only when its size is strictly greater, so
 * a file of exactly this size is accepted.
 */
private const val MAX_ATTACHMENT_BYTES = 10L * 1024 * 1024

/**
 * Remembers the attachment launchers (camera capture, gallery pick, file
 * pick, a single location fix, and a microphone-permission probe) so screens
 * can share the same wiring.
 *
 * "Audio" is permission-only here: only the microphone permission is
 * requested, and [onPermGranted] is called once it is granted.
 */
@Composable
fun rememberAttachmentLaunchers(
    context: Context,
    scope: CoroutineScope,
    onAttachment: (Attachment) -> Unit,
    onCameraGranted: () -> Unit,
    onPermGranted: () -> Unit,
): AttachmentLaunchers {
    // Held in remember so every recomposition passes the same target folder to
    // copyAndFixOrientation.
    val imageOutputDir = remember { File(context.filesDir, "sent_images") }
    val cameraRequester = rememberPermissionRequester(AppPermission.CAMERA, onCameraGranted)
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            // Size lookup and copying run on the IO dispatcher. The Toast and the onAttachment
            // call are moved back to Main with withContext.
            scope.launch(Dispatchers.IO) {
                val info = queryUriInfo(context, uri)
                if (info.size > MAX_ATTACHMENT_BYTES) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, context.getString(R.string.attachment_too_large), Toast.LENGTH_LONG).show()
                    }
                    return@launch
                }
                // The Image attachment's dataUri is the URI returned here, not the picked uri. The
                // file picker path below does the opposite.
                val persistedUri = copyAndFixOrientation(context, uri, imageOutputDir)
                // Hop back to Main before delivering the attachment.
                withContext(Dispatchers.Main) {
                    // Missing metadata falls back to image/jpeg and a name built from the current
                    // time in milliseconds, such as image_1700000000000.jpg.
                    onAttachment(
                        Attachment.Image(
                            mime = info.mime ?: "image/jpeg",
                            name = info.name ?: "image_${System.currentTimeMillis()}.jpg",
                            dataUri = persistedUri.toString()
                        )
                    )
                }
            }
        }
    }
    // Unlike the gallery path, this callback runs on the thread that delivers the result, with no
    // copy step. The Document keeps the picker's original content URI and the queried size.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            val info = queryUriInfo(context, uri)
            if (info.size > MAX_ATTACHMENT_BYTES) {
                Toast.makeText(context, context.getString(R.string.attachment_too_large), Toast.LENGTH_LONG).show()
                return@rememberLauncherForActivityResult
            }
            onAttachment(
                Attachment.Document(
                    mime = info.mime ?: "application/octet-stream",
                    name = info.name ?: "file_${System.currentTimeMillis()}",
                    size = info.size,
                    dataUri = uri.toString()
                )
            )
        }
    }
    // Any exception from the location service, including a denied lookup, ends in the short
    // "unavailable" toast instead of a crash.
    val locationRequester = rememberPermissionRequester(AppPermission.LOCATION, onGranted = {
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The cached fix is taken from GPS first, then network, then passive, whichever
            // returns non-null first.
            val cached = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (cached != null) {
                onAttachment(Attachment.Geo(lat = cached.latitude, lng = cached.longitude))
            } else {
                Toast.makeText(context, context.getString(R.string.location_acquiring), Toast.LENGTH_SHORT).show()
                // PASSIVE is never chosen for a fresh fix. For example, with GPS off and network
                // on, this picks NETWORK. With both off, the long "unavailable" toast is shown.
                val provider = when {
                    lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
                    else -> null
                }
                if (provider != null) {
                    @Suppress("DEPRECATION")
                    lm.requestSingleUpdate(provider, object : LocationListener {
                        override fun onLocationChanged(loc: Location) {
                            onAttachment(Attachment.Geo(lat = loc.latitude, lng = loc.longitude))
                        }
                        // Only onLocationChanged matters here. The status and provider callbacks
                        // are empty overrides.
                        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                        @Suppress("DEPRECATION") override fun onProviderEnabled(p: String) {}
                        @Suppress("DEPRECATION") override fun onProviderDisabled(p: String) {}
                    }, context.mainLooper)
                } else {
                    Toast.makeText(context, context.getString(R.string.location_unavailable), Toast.LENGTH_LONG).show()
                }
            }
        } catch (_: Exception) { Toast.makeText(context, context.getString(R.string.location_unavailable), Toast.LENGTH_SHORT).show() }
    })
    // Microphone access is only requested here. Recording is left to the onPermGranted callback.
    val audioRequester = rememberPermissionRequester(AppPermission.MICROPHONE, onPermGranted)

    return AttachmentLaunchers(
        cameraRequester = cameraRequester,
        galleryLauncher = galleryLauncher,
        fileLauncher = fileLauncher,
        locationRequester = locationRequester,
        audioRequester = audioRequester,
    )
}

/** What [rememberAttachmentLaunchers] hands back: one launcher or permission request per source. */
class AttachmentLaunchers(
    val cameraRequester: () -> Unit,
    val galleryLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    val fileLauncher: ManagedActivityResultLauncher<String, Uri?>,
    val locationRequester: () -> Unit,
    val audioRequester: () -> Unit,
)
