/*
 * Registers CallViewModel in two maps under the same lazy class key. BindsModule puts the view
 * model itself into the ViewModel map, and KeyModule puts a true flag beside it. Both annotations
 * must name the same class for the two entries to line up.
 */
package org.evvato.sync.ui.screens.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallViewModel_HiltModules {
  private CallViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    public abstract ViewModel binds(CallViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
