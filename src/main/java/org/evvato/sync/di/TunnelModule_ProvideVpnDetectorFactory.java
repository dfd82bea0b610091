package org.evvato.sync.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.network.tunnel.VpnDetector;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideVpnDetectorFactory implements Factory<VpnDetector> {
  private final Provider<Context> ctxProvider;

  public TunnelModule_ProvideVpnDetectorFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public VpnDetector get() {
    return provideVpnDetector(ctxProvider.get());
  }

  public static TunnelModule_ProvideVpnDetectorFactory create(Provider<Context> ctxProvider) {
    return new TunnelModule_ProvideVpnDetectorFactory(ctxProvider);
  }

  public static VpnDetector provideVpnDetector(Context ctx) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideVpnDetector(ctx));
  }
}
