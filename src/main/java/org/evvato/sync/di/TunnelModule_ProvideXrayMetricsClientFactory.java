package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.evvato.sync.network.tunnel.XrayEngine;
import org.evvato.sync.network.tunnel.XrayMetricsClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideXrayMetricsClientFactory implements Factory<XrayMetricsClient> {
  private final Provider<XrayEngine> engineProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public TunnelModule_ProvideXrayMetricsClientFactory(Provider<XrayEngine> engineProvider, Provider<CoroutineScope> scopeProvider) {
    this.engineProvider = engineProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public XrayMetricsClient get() {
    return provideXrayMetricsClient(engineProvider.get(), scopeProvider.get());
  }

  public static TunnelModule_ProvideXrayMetricsClientFactory create(Provider<XrayEngine> engineProvider, Provider<CoroutineScope> scopeProvider) {
    return new TunnelModule_ProvideXrayMetricsClientFactory(engineProvider, scopeProvider);
  }

  public static XrayMetricsClient provideXrayMetricsClient(XrayEngine engine, CoroutineScope scope) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideXrayMetricsClient(engine, scope));
  }
}
