package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideTunnelSelectorIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideTunnelSelectorIoDispatcher();
  }

  public static TunnelModule_ProvideTunnelSelectorIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideTunnelSelectorIoDispatcher() {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideTunnelSelectorIoDispatcher());
  }

  private static final class InstanceHolder {
    private static final TunnelModule_ProvideTunnelSelectorIoDispatcherFactory INSTANCE = new TunnelModule_ProvideTunnelSelectorIoDispatcherFactory();
  }
}
