/*
 * Shows the viewer download string as a short toast at default position.
 */
package org.evvato.sync.ui.screens.group

import android.content.Context
import android.widget.Toast

internal fun showDownloadToastSimple(context: Context) {
    Toast.makeText(context, org.evvato.sync.R.string.viewer_download, Toast.LENGTH_SHORT).show()
}
