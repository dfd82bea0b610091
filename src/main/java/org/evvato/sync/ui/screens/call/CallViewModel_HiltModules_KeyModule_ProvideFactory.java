/*
 * Supplies KeyModule's true flag, which get boxes as a Boolean, through one factory instance that
 * every create call shares.
 */
package org.evvato.sync.ui.screens.call;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder is loaded on the first create call, so the single instance is built lazily and
   * only once, under class-initialization locking.
   */
  private static final class InstanceHolder {
    private static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
