package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import org.evvato.sync.network.tunnel.ByeDpiEngine;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class TunnelModule_ProvideByeDpiEngineFactory implements Factory<ByeDpiEngine> {
  private final Provider<CoroutineScope> scopeProvider;

  public TunnelModule_ProvideByeDpiEngineFactory(Provider<CoroutineScope> scopeProvider) {
    this.scopeProvider = scopeProvider;
  }

  @Override
  public ByeDpiEngine get() {
    return provideByeDpiEngine(scopeProvider.get());
  }

  public static TunnelModule_ProvideByeDpiEngineFactory create(Provider<CoroutineScope> scopeProvider) {
    return new TunnelModule_ProvideByeDpiEngineFactory(scopeProvider);
  }

  public static ByeDpiEngine provideByeDpiEngine(CoroutineScope scope) {
    return Preconditions.checkNotNullFromProvides(TunnelModule.INSTANCE.provideByeDpiEngine(scope));
  }
}
