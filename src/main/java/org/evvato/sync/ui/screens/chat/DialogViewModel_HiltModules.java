/*
 * Registers DialogViewModel in two maps under the same lazy class key. BindsModule adds the view
 * model to the ViewModel map, and KeyModule adds a true flag under that key. Both annotations must
 * name the same class.
 */
package org.evvato.sync.ui.screens.chat;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DialogViewModel_HiltModules {
  private DialogViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DialogViewModel.class)
    public abstract ViewModel binds(DialogViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DialogViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
