package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideTunnelScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideTunnelScope();
  }

  public static TunnelModule_ProvideTunnelScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideTunnelScope() {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideTunnelScope());
  }

  private static final class InstanceHolder {
    private static final TunnelModule_ProvideTunnelScopeFactory INSTANCE = new TunnelModule_ProvideTunnelScopeFactory();
  }
}
