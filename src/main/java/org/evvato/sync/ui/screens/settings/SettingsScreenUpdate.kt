/*
 * Downloads an update APK from the view model's URL, reporting progress, then launches its
 * install.
 */
package org.evvato.sync.ui.screens.settings

import android.content.Context
import android.widget.Toast

import org.evvato.sync.R
import org.evvato.sync.util.ApkUpdateInstaller

internal suspend fun downloadApkUpdate(
  context: Context,
  viewModel: SettingsViewModel,
  onProgress: (Int) -> Unit,
): Unit {
  val apk = ApkUpdateInstaller.download(context, viewModel.downloadUpdateUrl()) { pct -> onProgress(pct) }
  // A null result means the download failed, and then only a toast is shown.
  if (apk != null) ApkUpdateInstaller.launchInstall(context, apk) else Toast.makeText(context,
      context.getString(R.string.update_download_failed), Toast.LENGTH_SHORT).show()
}
