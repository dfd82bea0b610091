package org.evvato.sync.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.network.tunnel.TunnelConfig;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideTunnelConfigFactory implements Factory<TunnelConfig> {
  private final Provider<Context> ctxProvider;

  public TunnelModule_ProvideTunnelConfigFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public TunnelConfig get() {
    return provideTunnelConfig(ctxProvider.get());
  }

  public static TunnelModule_ProvideTunnelConfigFactory create(Provider<Context> ctxProvider) {
    return new TunnelModule_ProvideTunnelConfigFactory(ctxProvider);
  }

  public static TunnelConfig provideTunnelConfig(Context ctx) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideTunnelConfig(ctx));
  }
}
