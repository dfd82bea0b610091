/*
 * Registers ContactEditViewModel under its lazy class key in two map multibindings. BindsModule
 * maps the key to the view model as a ViewModel.
 */
package org.evvato.sync.ui.screens.contact;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ContactEditViewModel_HiltModules {
  private ContactEditViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ContactEditViewModel.class)
    public abstract ViewModel binds(ContactEditViewModel vm);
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
    @LazyClassKey(ContactEditViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
