/*
 * Exposes KeyModule's constant true as a Factory<Boolean>. The factory holds no state, so create
 * hands out one shared instance. get boxes the primitive returned by provide.
 */
package org.evvato.sync.ui.screens.auth;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SeedPhraseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SeedPhraseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Every call returns the same object.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SeedPhraseViewModel_HiltModules.KeyModule.provide();
  }

  // Holder idiom: the JVM builds INSTANCE lazily and thread-safely on first access to this class.
  private static final class InstanceHolder {
    private static final SeedPhraseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SeedPhraseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
