/*
 * Registers ForwardPickerViewModel under its lazy class key in two map multibindings. BindsModule
 * maps the key to the view model as a ViewModel.
 */
package org.evvato.sync.ui.screens.forward;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ForwardPickerViewModel_HiltModules {
  private ForwardPickerViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    public abstract ViewModel binds(ForwardPickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    /**
     * KeyModule maps the same class key to a value that is always true, so only the entry's
     * presence carries information.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ForwardPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
