/*
 * Builds WsSignalingChannel objects for Dagger injection from three providers: a WsConnection, a
 * ProxyProvider and a NetworkMonitor. create wraps the providers in a new factory. get resolves
 * all three and passes them to newInstance, which calls the constructor directly.
 */
package org.evvato.sync.network.ws;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.ProxyProvider;

public final class WsSignalingChannel_Factory implements Factory<WsSignalingChannel> {
  private final Provider<WsConnection> connectionProvider;

  private final Provider<ProxyProvider> proxyProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  public WsSignalingChannel_Factory(Provider<WsConnection> connectionProvider,
      Provider<ProxyProvider> proxyProvider, Provider<NetworkMonitor> networkMonitorProvider) {
    this.connectionProvider = connectionProvider;
    this.proxyProvider = proxyProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public WsSignalingChannel get() {
    // The providers are asked in constructor order (connection, proxy, network monitor) each time
    // get runs, and every call returns a new channel.
    return newInstance(connectionProvider.get(), proxyProvider.get(), networkMonitorProvider.get());
  }

  public static WsSignalingChannel_Factory create(Provider<WsConnection> connectionProvider,
      Provider<ProxyProvider> proxyProvider, Provider<NetworkMonitor> networkMonitorProvider) {
    return new WsSignalingChannel_Factory(connectionProvider, proxyProvider, networkMonitorProvider);
  }

  public static WsSignalingChannel newInstance(WsConnection connection, ProxyProvider proxy,
      NetworkMonitor networkMonitor) {
    return new WsSignalingChannel(connection, proxy, networkMonitor);
  }
}
