package org.evvato.sync.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.evvato.sync.network.tunnel.TunnelConfig;
import org.evvato.sync.network.tunnel.VpnDetector;
import org.evvato.sync.network.tunnel.XrayEngine;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideXrayEngineFactory implements Factory<XrayEngine> {
  private final Provider<Context> ctxProvider;

  private final Provider<CoroutineScope> scopeProvider;

  private final Provider<TunnelConfig> configProvider;

  private final Provider<VpnDetector> vpnDetectorProvider;

  public TunnelModule_ProvideXrayEngineFactory(Provider<Context> ctxProvider, Provider<CoroutineScope> scopeProvider, Provider<TunnelConfig> configProvider, Provider<VpnDetector> vpnDetectorProvider) {
    this.ctxProvider = ctxProvider;
    this.scopeProvider = scopeProvider;
    this.configProvider = configProvider;
    this.vpnDetectorProvider = vpnDetectorProvider;
  }

  @Override
  public XrayEngine get() {
    return provideXrayEngine(ctxProvider.get(), scopeProvider.get(), configProvider.get(), vpnDetectorProvider.get());
  }

  public static TunnelModule_ProvideXrayEngineFactory create(Provider<Context> ctxProvider, Provider<CoroutineScope> scopeProvider, Provider<TunnelConfig> configProvider, Provider<VpnDetector> vpnDetectorProvider) {
    return new TunnelModule_ProvideXrayEngineFactory(ctxProvider, scopeProvider, configProvider, vpnDetectorProvider);
  }

  public static XrayEngine provideXrayEngine(Context ctx, CoroutineScope scope, TunnelConfig config, VpnDetector vpnDetector) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideXrayEngine(ctx, scope, config, vpnDetector));
  }
}
