/*
 * Exposes the KeyModule flag for PDSetupViewModel as a Dagger Factory. get() boxes the true from
 * KeyModule.provide(), and create() returns one shared instance, built on first access through a
 * holder class.
 */
package org.evvato.sync.ui.screens.pd;

import dagger.internal.Factory;

public final class PDSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PDSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PDSetupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PDSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PDSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
