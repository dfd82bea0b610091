/*
 * Supplies KeyModule's boolean map value as a Dagger factory, sharing one stateless instance so
 * create never allocates.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SystemTestsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SystemTestsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SystemTestsViewModel_HiltModules.KeyModule.provide();
  }

  // The nested holder defers building INSTANCE until create first touches it, relying on class
  // initialization for thread safety.
  private static final class InstanceHolder {
    private static final SystemTestsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SystemTestsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
