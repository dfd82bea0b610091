/*
 * Exposes the KeyModule flag for LockScreenViewModel as a Dagger Factory. get() boxes the true
 * from KeyModule.provide(), and create() returns one shared instance, built on first access
 * through a nested holder class.
 */
package org.evvato.sync.ui.screens.lock;

import dagger.internal.Factory;

public final class LockScreenViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LockScreenViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LockScreenViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LockScreenViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LockScreenViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
