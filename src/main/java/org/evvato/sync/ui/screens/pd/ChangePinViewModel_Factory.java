/*
 * Supplies ChangePinViewModel instances to Dagger from a single PinManager provider. get()
 * resolves that provider on each call and passes the result to newInstance, which constructs a new
 * view model. create() wraps a given provider in a new factory.
 */
package org.evvato.sync.ui.screens.pd;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.pin.PinManager;

public final class ChangePinViewModel_Factory implements Factory<ChangePinViewModel> {
  private final Provider<PinManager> pinManagerProvider;

  public ChangePinViewModel_Factory(Provider<PinManager> pinManagerProvider) {
    this.pinManagerProvider = pinManagerProvider;
  }

  @Override
  public ChangePinViewModel get() {
    return newInstance(pinManagerProvider.get());
  }

  public static ChangePinViewModel_Factory create(Provider<PinManager> pinManagerProvider) {
    return new ChangePinViewModel_Factory(pinManagerProvider);
  }

  public static ChangePinViewModel newInstance(PinManager pinManager) {
    return new ChangePinViewModel(pinManager);
  }
}
