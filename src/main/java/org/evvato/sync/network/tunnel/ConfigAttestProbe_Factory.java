/*
 * Builds ConfigAttestProbe from a TunnelConfig, the SyncApi and a NetworkSlotSource. Each get()
 * asks the three providers for their current values and passes them to the constructor. A probe
 * therefore receives the TunnelConfig bound at the moment it is created, not when the factory was
 * made.
 */
package org.evvato.sync.network.tunnel;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.router.NetworkSlotSource;

public final class ConfigAttestProbe_Factory implements Factory<ConfigAttestProbe> {
  private final Provider<TunnelConfig> configProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<NetworkSlotSource> networkSlotSourceProvider;

  public ConfigAttestProbe_Factory(Provider<TunnelConfig> configProvider,
      Provider<SyncApi> apiProvider, Provider<NetworkSlotSource> networkSlotSourceProvider) {
    this.configProvider = configProvider;
    this.apiProvider = apiProvider;
    this.networkSlotSourceProvider = networkSlotSourceProvider;
  }

  @Override
  public ConfigAttestProbe get() {
    // The providers are consulted in declaration order: config, then API, then slot source. A
    // failure in any of them means no probe is built.
    return newInstance(configProvider.get(), apiProvider.get(), networkSlotSourceProvider.get());
  }

  public static ConfigAttestProbe_Factory create(Provider<TunnelConfig> configProvider,
      Provider<SyncApi> apiProvider, Provider<NetworkSlotSource> networkSlotSourceProvider) {
    return new ConfigAttestProbe_Factory(configProvider, apiProvider, networkSlotSourceProvider);
  }

  public static ConfigAttestProbe newInstance(TunnelConfig config, SyncApi api,
      NetworkSlotSource networkSlotSource) {
    return new ConfigAttestProbe(config, api, networkSlotSource);
  }
}
