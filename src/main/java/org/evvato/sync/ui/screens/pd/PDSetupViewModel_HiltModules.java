/*
 * Registers PDSetupViewModel in two Dagger multibinding maps keyed lazily by its class. KeyModule
 * adds a true flag under that key, and BindsModule maps the same key to the view model as a
 * ViewModel.
 */
package org.evvato.sync.ui.screens.pd;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PDSetupViewModel_HiltModules {
  private PDSetupViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PDSetupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PDSetupViewModel.class)
    public abstract ViewModel binds(PDSetupViewModel vm);
  }
}
