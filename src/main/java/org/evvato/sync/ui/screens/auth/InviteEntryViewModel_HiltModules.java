/*
 * Registers InviteEntryViewModel in two class-keyed multibinding maps. KeyModule contributes a
 * constant flag for the class, and BindsModule maps the same key to the instance typed as
 * ViewModel.
 */
package org.evvato.sync.ui.screens.auth;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class InviteEntryViewModel_HiltModules {
  private InviteEntryViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the presence of the key carries meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(InviteEntryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The instance is supplied by the matching factory binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(InviteEntryViewModel.class)
    public abstract ViewModel binds(InviteEntryViewModel vm);
  }
}
