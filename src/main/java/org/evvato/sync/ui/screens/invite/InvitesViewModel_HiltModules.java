/*
 * Registers InvitesViewModel in two Dagger multibinding maps keyed lazily by its class. KeyModule
 * adds a true flag under that key, and BindsModule maps the same key to the view model bound as a
 * ViewModel.
 */
package org.evvato.sync.ui.screens.invite;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InvitesViewModel_HiltModules {
  private InvitesViewModel_HiltModules() {
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(InvitesViewModel.class)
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
    @LazyClassKey(InvitesViewModel.class)
    public abstract ViewModel binds(InvitesViewModel vm);
  }
}
