/*
 * On dispose, puts the saved stream back as the activity's volume control stream, skipping a null
 * activity.
 */
package org.evvato.sync.ui.screens.call

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

class CallActiveScreenDisposable(private val activity: Activity?, private val prev: Int) :
    DisposableEffectResult {
  override fun dispose() {
    activity?.volumeControlStream = prev
  }
}
