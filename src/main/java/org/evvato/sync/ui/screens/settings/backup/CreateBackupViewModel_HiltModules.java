/*
 * Registers CreateBackupViewModel with two Dagger map modules that share one lazy class key.
 * BindsModule binds the key to the view model instance, and KeyModule binds the same key to true.
 * Neither module can be instantiated.
 */
package org.evvato.sync.ui.screens.settings.backup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CreateBackupViewModel_HiltModules {
  private CreateBackupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CreateBackupViewModel.class)
    public abstract ViewModel binds(CreateBackupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CreateBackupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
