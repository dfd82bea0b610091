package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.network.router.TunnelEngineApi;
import org.evvato.sync.network.router.XrayEngineAdapter;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideXrayTunnelEngineFactory implements Factory<TunnelEngineApi> {
  private final Provider<XrayEngineAdapter> adapterProvider;

  public TunnelModule_ProvideXrayTunnelEngineFactory(Provider<XrayEngineAdapter> adapterProvider) {
    this.adapterProvider = adapterProvider;
  }

  @Override
  public TunnelEngineApi get() {
    return provideXrayTunnelEngine(adapterProvider.get());
  }

  public static TunnelModule_ProvideXrayTunnelEngineFactory create(Provider<XrayEngineAdapter> adapterProvider) {
    return new TunnelModule_ProvideXrayTunnelEngineFactory(adapterProvider);
  }

  public static TunnelEngineApi provideXrayTunnelEngine(XrayEngineAdapter adapter) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideXrayTunnelEngine(adapter));
  }
}
