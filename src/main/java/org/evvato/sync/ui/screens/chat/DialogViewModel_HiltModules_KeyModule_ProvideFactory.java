/*
 * Supplies KeyModule's true flag, which get boxes as a Boolean, through one factory instance that
 * create returns to every caller.
 */
package org.evvato.sync.ui.screens.chat;

import dagger.internal.Factory;

public final class DialogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DialogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DialogViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder is loaded on the first create call, so the shared instance is built lazily and
   * exactly once, with class initialization guarding against races.
   */
  private static final class InstanceHolder {
    private static final DialogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DialogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
