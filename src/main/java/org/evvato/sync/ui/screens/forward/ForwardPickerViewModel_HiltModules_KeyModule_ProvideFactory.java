/*
 * Supplies KeyModule's boolean map value. get and the static provide both delegate to
 * KeyModule.provide and so yield true.
 */
package org.evvato.sync.ui.screens.forward;

import dagger.internal.Factory;

public final class ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Always returns one shared instance, created by the JVM when InstanceHolder is first
   * initialised.
   */
  public static ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ForwardPickerViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ForwardPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
