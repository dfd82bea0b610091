package org.evvato.sync.ui.screens.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import org.evvato.sync.R
import org.evvato.sync.util.ApkUpdateInstaller

/**
 * Progress percentages reach the state through the callback while the download suspends.
 */
internal suspend fun downloadAndInstallUpdate(
  context: Context,
  viewModel: SettingsViewModel,
  updateProgress: MutableState<Int>,
  updateDownloading: MutableState<Boolean>,
): Unit {
  val apk = ApkUpdateInstaller.download(context, viewModel.downloadUpdateUrl()) { pct ->
      settingsScreenSetUpdateProgress(updateProgress, pct) }
  // The downloading flag is cleared before branching, so it resets on both success and failure.
  settingsScreenSetUpdateDownloading(updateDownloading, false)
  // A null download result is treated as failure and reported with a short toast instead of
  // starting installation.
  if (apk != null) ApkUpdateInstaller.launchInstall(context, apk) else Toast.makeText(context,
      context.getString(R.string.update_download_failed), Toast.LENGTH_SHORT).show()
}
