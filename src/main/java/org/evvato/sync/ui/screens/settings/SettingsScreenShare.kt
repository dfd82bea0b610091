/*
 * Shares the app's APK: it prepares the file, then shows an error toast or opens a share chooser.
 */
package org.evvato.sync.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast

import org.evvato.sync.R
import org.evvato.sync.util.ApkShareHelper

internal suspend fun prepareShare(context: Context, setSharePreparing: (Boolean) -> Unit): Unit {
  val apk = ApkShareHelper.prepare(context)
  // Runs before the null check, so the preparing flag resets on failure too.
  setSharePreparing(false)
  if (apk == null) {
    Toast.makeText(context, context.getString(R.string.share_apk_error), Toast.LENGTH_SHORT).show()
  } else {
    context.startActivity(Intent.createChooser(ApkShareHelper.buildShareIntent(context, apk),
        context.getString(R.string.share_app)))
  }
}
