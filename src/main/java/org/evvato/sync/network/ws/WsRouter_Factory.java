/*
 * Builds WsRouter objects for Dagger injection. get asks the NetworkObserver provider for a value
 * on each call and passes it to newInstance, which calls the constructor, so every get returns a
 * new router.
 */
package org.evvato.sync.network.ws;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.telemetry.NetworkObserver;

public final class WsRouter_Factory implements Factory<WsRouter> {
  private final Provider<NetworkObserver> networkObserverProvider;

  public WsRouter_Factory(Provider<NetworkObserver> networkObserverProvider) {
    this.networkObserverProvider = networkObserverProvider;
  }

  @Override
  public WsRouter get() {
    return newInstance(networkObserverProvider.get());
  }

  public static WsRouter_Factory create(Provider<NetworkObserver> networkObserverProvider) {
    return new WsRouter_Factory(networkObserverProvider);
  }

  public static WsRouter newInstance(NetworkObserver networkObserver) {
    return new WsRouter(networkObserver);
  }
}
