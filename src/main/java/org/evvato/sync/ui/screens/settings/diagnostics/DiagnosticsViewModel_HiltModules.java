/*
 * Registers DiagnosticsViewModel under one lazy class key in two Dagger maps. BindsModule binds
 * the key to the view model instance, and KeyModule binds the same key to true. Neither class can
 * be instantiated.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DiagnosticsViewModel_HiltModules {
  private DiagnosticsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DiagnosticsViewModel.class)
    public abstract ViewModel binds(DiagnosticsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DiagnosticsViewModel.class)
    public static boolean provide() {
      // This provider always yields true.
      return true;
    }
  }
}
