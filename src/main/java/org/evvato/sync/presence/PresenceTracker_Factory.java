/*
 * Builds PresenceTracker objects for Dagger injection from an application Context provider and a
 * WsManager provider. get resolves both on each call and passes them to newInstance, which calls
 * the constructor, so every get returns a new tracker.
 */
package org.evvato.sync.presence;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.ws.WsManager;

public final class PresenceTracker_Factory implements Factory<PresenceTracker> {
  private final Provider<Context> appContextProvider;

  private final Provider<WsManager> wsManagerProvider;

  public PresenceTracker_Factory(Provider<Context> appContextProvider,
      Provider<WsManager> wsManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public PresenceTracker get() {
    // The Context is resolved before the WsManager, which matches the constructor's parameter
    // order.
    return newInstance(appContextProvider.get(), wsManagerProvider.get());
  }

  public static PresenceTracker_Factory create(Provider<Context> appContextProvider,
      Provider<WsManager> wsManagerProvider) {
    return new PresenceTracker_Factory(appContextProvider, wsManagerProvider);
  }

  public static PresenceTracker newInstance(Context appContext, WsManager wsManager) {
    return new PresenceTracker(appContext, wsManager);
  }
}
