/*
 * Shows a short toast carrying the viewer download string, centred on screen with no offset.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.view.Gravity
import android.widget.Toast

internal fun showDownloadToast(context: Context) {
    val toast = Toast.makeText(context, org.evvato.sync.R.string.viewer_download, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}
