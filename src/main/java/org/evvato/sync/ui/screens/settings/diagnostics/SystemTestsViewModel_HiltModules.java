/*
 * Registers SystemTestsViewModel with Hilt's view model maps through two modules keyed by its
 * class. KeyModule marks the type as present, and BindsModule exposes the injected instance as a
 * ViewModel.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SystemTestsViewModel_HiltModules {
  private SystemTestsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SystemTestsViewModel.class)
    public static boolean provide() {
      // The value is only a marker; the map key is what records the view model.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SystemTestsViewModel.class)
    public abstract ViewModel binds(SystemTestsViewModel vm);
  }
}
