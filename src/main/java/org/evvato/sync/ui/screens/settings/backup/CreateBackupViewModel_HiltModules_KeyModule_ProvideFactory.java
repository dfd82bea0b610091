/*
 * Exposes KeyModule's constant true as a Dagger Factory<Boolean>. create() returns one shared
 * instance held by a nested class, which the JVM initializes on first access. get() boxes the
 * result of provide(), which delegates to KeyModule.
 */
package org.evvato.sync.ui.screens.settings.backup;

import dagger.internal.Factory;

public final class CreateBackupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateBackupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreateBackupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final CreateBackupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateBackupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
