/*
 * Declares two Dagger modules that register GroupCreateViewModel under a LazyClassKey. BindsModule
 * puts the view model into a map of ViewModel objects. KeyModule puts the constant true into a map
 * of booleans under the same class key.
 */
package org.evvato.sync.ui.screens.group;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class GroupCreateViewModel_HiltModules {
  private GroupCreateViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(GroupCreateViewModel.class)
    public abstract ViewModel binds(GroupCreateViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(GroupCreateViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
