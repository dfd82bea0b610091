package org.evvato.sync.ui.screens.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Hides the "my QR" view each time the collected flow emits. */
internal class SettingsScreenShowMyQrCollector<T>(
  private val showMyQrState: MutableState<Boolean>,
) : FlowCollector<Unit> {
  public override suspend fun emit(value: Unit): Unit {
    // Any emission closes the QR view, whatever the flow carried; a flow that emits repeatedly
    // simply keeps it hidden.
    setShowMyQr(showMyQrState, false)
  }
}
