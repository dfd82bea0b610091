/*
 * Builds WsManager from a WsConnection, a WsRouter, a WsSignalingChannel, a TunnelSelector and a
 * NetworkMonitor. It resolves each provider inside get() and passes the results to the constructor
 * in that order. Each call yields a new manager. Whether managers share one connection or router
 * depends on the bindings behind the providers, not on this class.
 */
package org.evvato.sync.network.ws;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.router.TunnelSelector;

public final class WsManager_Factory implements Factory<WsManager> {
  /**
   * If this provider is backed by WsConnection_Factory, resolving it also resolves that factory's
   * eight dependencies first.
   */
  private final Provider<WsConnection> connectionProvider;

  private final Provider<WsRouter> routerProvider;

  private final Provider<WsSignalingChannel> signalingProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  public WsManager_Factory(Provider<WsConnection> connectionProvider,
      Provider<WsRouter> routerProvider, Provider<WsSignalingChannel> signalingProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.connectionProvider = connectionProvider;
    this.routerProvider = routerProvider;
    this.signalingProvider = signalingProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public WsManager get() {
    // The connection is resolved before the router and signaling channel, so a failure building it
    // stops the build before the others are requested.
    return newInstance(connectionProvider.get(), routerProvider.get(), signalingProvider.get(), tunnelSelectorProvider.get(), networkMonitorProvider.get());
  }

  public static WsManager_Factory create(Provider<WsConnection> connectionProvider,
      Provider<WsRouter> routerProvider, Provider<WsSignalingChannel> signalingProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new WsManager_Factory(connectionProvider, routerProvider, signalingProvider, tunnelSelectorProvider, networkMonitorProvider);
  }

  public static WsManager newInstance(WsConnection connection, WsRouter router,
      WsSignalingChannel signaling, TunnelSelector tunnelSelector, NetworkMonitor networkMonitor) {
    return new WsManager(connection, router, signaling, tunnelSelector, networkMonitor);
  }
}
