/*
 * Builds the OkHttpClient from seven dependencies: an AuthInterceptor, an InvalidTokenInterceptor,
 * a ProxyProvider, a DohResolver, a TunnelSelector, a VpnDetector and a SettingsRepository. The
 * constructor stores only providers. get() resolves all seven in declaration order and hands them
 * to NetworkModule's provideOkHttp. The client that comes back passes through a non-null check
 * before callers see it. create and the static provideOkHttp are the two entry points for callers
 * holding either providers or resolved values.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.DohResolver;
import org.evvato.sync.network.ProxyProvider;
import org.evvato.sync.network.api.AuthInterceptor;
import org.evvato.sync.network.api.InvalidTokenInterceptor;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.tunnel.VpnDetector;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class NetworkModule_ProvideOkHttpFactory implements Factory<OkHttpClient> {
  // The two interceptor providers are kept separately and passed as distinct arguments; how they
  // are attached to the client is decided inside provideOkHttp.
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<InvalidTokenInterceptor> invalidTokenInterceptorProvider;

  // Like the same-named field in the DropApi factory, this is a Provider of ProxyProvider, so
  // get() returns the ProxyProvider object rather than a proxy.
  private final Provider<ProxyProvider> proxyProvider;

  private final Provider<DohResolver> dohResolverProvider;

  private final Provider<TunnelSelector> selectorProvider;

  private final Provider<VpnDetector> vpnDetectorProvider;

  // The SettingsRepository is passed last to provideOkHttp.
  private final Provider<SettingsRepository> settingsProvider;

  public NetworkModule_ProvideOkHttpFactory(Provider<AuthInterceptor> authInterceptorProvider,
      Provider<InvalidTokenInterceptor> invalidTokenInterceptorProvider,
      Provider<ProxyProvider> proxyProvider, Provider<DohResolver> dohResolverProvider,
      Provider<TunnelSelector> selectorProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SettingsRepository> settingsProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.invalidTokenInterceptorProvider = invalidTokenInterceptorProvider;
    this.proxyProvider = proxyProvider;
    this.dohResolverProvider = dohResolverProvider;
    this.selectorProvider = selectorProvider;
    this.vpnDetectorProvider = vpnDetectorProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public OkHttpClient get() {
    // Java evaluates these seven get() calls left to right, so the AuthInterceptor is resolved
    // first and the SettingsRepository last. If any provider throws, the later providers are never
    // asked and no client is built.
    return provideOkHttp(authInterceptorProvider.get(), invalidTokenInterceptorProvider.get(), proxyProvider.get(), dohResolverProvider.get(), selectorProvider.get(), vpnDetectorProvider.get(), settingsProvider.get());
  }

  public static NetworkModule_ProvideOkHttpFactory create(
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<InvalidTokenInterceptor> invalidTokenInterceptorProvider,
      Provider<ProxyProvider> proxyProvider, Provider<DohResolver> dohResolverProvider,
      Provider<TunnelSelector> selectorProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SettingsRepository> settingsProvider) {
    // Only constructs the factory; no dependency is fetched until get() is called.
    return new NetworkModule_ProvideOkHttpFactory(authInterceptorProvider, invalidTokenInterceptorProvider, proxyProvider, dohResolverProvider, selectorProvider, vpnDetectorProvider, settingsProvider);
  }

  public static OkHttpClient provideOkHttp(AuthInterceptor authInterceptor,
      InvalidTokenInterceptor invalidTokenInterceptor, ProxyProvider proxyProvider,
      DohResolver dohResolver, TunnelSelector selector, VpnDetector vpnDetector,
      SettingsRepository settings) {
    // checkNotNullFromProvides turns a null client from the module into a NullPointerException
    // instead of returning it.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttp(authInterceptor, invalidTokenInterceptor, proxyProvider, dohResolver, selector, vpnDetector, settings));
  }
}
