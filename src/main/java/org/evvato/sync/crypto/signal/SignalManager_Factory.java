/*
 * Supplies SignalManager instances built around a single SignalProtocolStoreImpl dependency. get
 * resolves the store from its provider and passes it to newInstance, while create only wraps the
 * provider and builds nothing yet.
 */
package org.evvato.sync.crypto.signal;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SignalManager_Factory implements Factory<SignalManager> {
  private final Provider<SignalProtocolStoreImpl> protocolStoreProvider;

  public SignalManager_Factory(Provider<SignalProtocolStoreImpl> protocolStoreProvider) {
    this.protocolStoreProvider = protocolStoreProvider;
  }

  @Override
  public SignalManager get() {
    return newInstance(protocolStoreProvider.get());
  }

  public static SignalManager_Factory create(
      Provider<SignalProtocolStoreImpl> protocolStoreProvider) {
    return new SignalManager_Factory(protocolStoreProvider);
  }

  public static SignalManager newInstance(SignalProtocolStoreImpl protocolStore) {
    return new SignalManager(protocolStore);
  }
}
