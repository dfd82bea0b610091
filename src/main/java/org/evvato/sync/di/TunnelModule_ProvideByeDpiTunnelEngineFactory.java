package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.network.router.ByeDpiEngineAdapter;
import org.evvato.sync.network.router.TunnelEngineApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideByeDpiTunnelEngineFactory implements Factory<TunnelEngineApi> {
  private final Provider<ByeDpiEngineAdapter> adapterProvider;

  public TunnelModule_ProvideByeDpiTunnelEngineFactory(Provider<ByeDpiEngineAdapter> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public TunnelEngineApi get() {
    return provideByeDpiTunnelEngine(adapterProvider.get());
  }

  public static TunnelModule_ProvideByeDpiTunnelEngineFactory create(Provider<ByeDpiEngineAdapter> adapterProvider) {
    return new TunnelModule_ProvideByeDpiTunnelEngineFactory(adapterProvider);
  }

  public static TunnelEngineApi provideByeDpiTunnelEngine(ByeDpiEngineAdapter adapter) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideByeDpiTunnelEngine(adapter));
  }
}
