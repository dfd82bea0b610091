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
public final class SeedPhraseViewModel_Factory implements Factory<SeedPhraseViewModel> {
  // No dependencies, so each call simply builds a new view model.
  @Override
  public SeedPhraseViewModel get() {
    return newInstance();
  }

  // Stateless, so one shared factory instance is returned.
  public static SeedPhraseViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SeedPhraseViewModel newInstance() {
    return new SeedPhraseViewModel();
  }

  // Lazy holder: created once, on first create(), thread-safe through class initialization.
  private static final class InstanceHolder {
    private static final SeedPhraseViewModel_Factory INSTANCE = new SeedPhraseViewModel_Factory();
  }
}
