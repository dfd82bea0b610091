/*
 * Adapts a fixed set of settings screen arguments into a Function2 over a Composer and an Int, so
 * each call reruns settingsScreenLambda11 with the same captured values.
 */
package org.evvato.sync.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import kotlin.jvm.functions.Function2

/** Forwards the captured settings screen arguments to [settingsScreenLambda11]. */
public class SettingsScreenExternalLambda11(
  private val action0: () -> Unit,
  private val action1: () -> Unit,
  private val action2: () -> Unit,
  private val action3: () -> Unit,
  private val action4: () -> Unit,
  private val action5: () -> Unit,
  private val action6: () -> Unit,
  private val modifier: Modifier,
  private val dpValue: Float,
  private val viewModel: SettingsViewModel,
  private val changed: Int,
  private val defaults: Int,
) : Function2<Composer?, Int?, Unit?> {
  /**
   * Captured values go first in constructor order, then composer and force as received, and the
   * result is returned unchanged.
   */
  public override fun invoke(composer: Composer?, force: Int?): Unit? =
      settingsScreenLambda11(action0, action1, action2, action3, action4, action5, action6, modifier,
      dpValue, viewModel, changed, defaults, composer, force)
}
