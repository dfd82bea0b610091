/*
 * Assembles the DropApi from six dependencies: a kotlinx Json instance, a ProxyProvider, a
 * DohResolver, a TunnelSelector, a VpnDetector and a SettingsRepository. get() resolves all six
 * providers and passes the values to NetworkModule's provideDropApi, whose result is null-checked.
 * This factory takes no Retrofit or OkHttpClient provider; its network pieces arrive as separate
 * arguments. The static provideDropApi serves callers that already hold all six instances.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.DohResolver;
import org.evvato.sync.network.ProxyProvider;
import org.evvato.sync.network.api.DropApi;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.tunnel.VpnDetector;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideDropApiFactory implements Factory<DropApi> {
  private final Provider<Json> jsonProvider;

  // Despite its name, this field is a Provider of ProxyProvider, so calling get() on it yields the
  // ProxyProvider object, not a proxy.
  private final Provider<ProxyProvider> proxyProvider;

  private final Provider<DohResolver> dohResolverProvider;

  private final Provider<TunnelSelector> selectorProvider;

  private final Provider<VpnDetector> vpnDetectorProvider;

  // settingsProvider supplies the SettingsRepository, which becomes the final argument of
  // provideDropApi.
  private final Provider<SettingsRepository> settingsProvider;

  public NetworkModule_ProvideDropApiFactory(Provider<Json> jsonProvider,
      Provider<ProxyProvider> proxyProvider, Provider<DohResolver> dohResolverProvider,
      Provider<TunnelSelector> selectorProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.jsonProvider = jsonProvider;
    this.proxyProvider = proxyProvider;
    this.dohResolverProvider = dohResolverProvider;
    this.selectorProvider = selectorProvider;
    this.vpnDetectorProvider = vpnDetectorProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public DropApi get() {
    // Arguments are resolved left to right in the order the constructor received them. All six
    // parameter types differ, so swapping two arguments would fail to compile rather than mix up
    // dependencies silently.
    return provideDropApi(jsonProvider.get(), proxyProvider.get(), dohResolverProvider.get(), selectorProvider.get(), vpnDetectorProvider.get(), settingsProvider.get());
  }

  public static NetworkModule_ProvideDropApiFactory create(Provider<Json> jsonProvider,
      Provider<ProxyProvider> proxyProvider, Provider<DohResolver> dohResolverProvider,
      Provider<TunnelSelector> selectorProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SettingsRepository> settingsProvider) {
    // Only wraps the providers; none of them is asked for a value until get() runs.
    return new NetworkModule_ProvideDropApiFactory(jsonProvider, proxyProvider, dohResolverProvider, selectorProvider, vpnDetectorProvider, settingsProvider);
  }

  public static DropApi provideDropApi(Json json, ProxyProvider proxyProvider,
      DohResolver dohResolver, TunnelSelector selector, VpnDetector vpnDetector,
      SettingsRepository settings) {
    // checkNotNullFromProvides throws a NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideDropApi(json, proxyProvider, dohResolver, selector, vpnDetector, settings));
  }
}
