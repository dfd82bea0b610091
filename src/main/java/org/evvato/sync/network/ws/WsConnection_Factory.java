/*
 * Builds WsConnection from eight dependencies: Context, AuthRepository, ProxyProvider,
 * NetworkMonitor, LastActiveTracker, NetworkObserver, TunnelSelector and DohResolver. Each get()
 * resolves all eight providers in that order and passes them to the constructor, producing a new
 * connection per call. WsManager_Factory consumes a WsConnection provider. When that provider is
 * this factory, this is the path by which WsManager receives its connection.
 */
package org.evvato.sync.network.ws;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.network.DohResolver;
import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.ProxyProvider;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.telemetry.NetworkObserver;

public final class WsConnection_Factory implements Factory<WsConnection> {
  private final Provider<Context> contextProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  /**
   * Despite its name, this field is a Provider<ProxyProvider>. In newInstance the same name refers
   * to the resolved ProxyProvider itself.
   */
  private final Provider<ProxyProvider> proxyProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * Resolved to a LastActiveTracker each time get() runs, after the network monitor and before the
   * network observer.
   */
  private final Provider<LastActiveTracker> lastActiveProvider;

  private final Provider<NetworkObserver> networkObserverProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<DohResolver> dohResolverProvider;

  public WsConnection_Factory(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<ProxyProvider> proxyProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<LastActiveTracker> lastActiveProvider,
      Provider<NetworkObserver> networkObserverProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<DohResolver> dohResolverProvider) {
    this.contextProvider = contextProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.proxyProvider = proxyProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.lastActiveProvider = lastActiveProvider;
    this.networkObserverProvider = networkObserverProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.dohResolverProvider = dohResolverProvider;
  }

  @Override
  public WsConnection get() {
    // All eight get() calls happen before the constructor runs, and a throw from any of them
    // aborts the whole build. The types are all distinct, so a misordered argument fails to
    // compile.
    return newInstance(contextProvider.get(), authRepositoryProvider.get(), proxyProvider.get(), networkMonitorProvider.get(), lastActiveProvider.get(), networkObserverProvider.get(), tunnelSelectorProvider.get(), dohResolverProvider.get());
  }

  public static WsConnection_Factory create(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<ProxyProvider> proxyProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<LastActiveTracker> lastActiveProvider,
      Provider<NetworkObserver> networkObserverProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<DohResolver> dohResolverProvider) {
    return new WsConnection_Factory(contextProvider, authRepositoryProvider, proxyProvider, networkMonitorProvider, lastActiveProvider, networkObserverProvider, tunnelSelectorProvider, dohResolverProvider);
  }

  /**
   * Used by callers that hold the eight objects directly. No provider is consulted and nothing is
   * cached.
   */
  public static WsConnection newInstance(Context context, AuthRepository authRepository,
      ProxyProvider proxyProvider, NetworkMonitor networkMonitor, LastActiveTracker lastActive,
      NetworkObserver networkObserver, TunnelSelector tunnelSelector, DohResolver dohResolver) {
    return new WsConnection(context, authRepository, proxyProvider, networkMonitor, lastActive, networkObserver, tunnelSelector, dohResolver);
  }
}
