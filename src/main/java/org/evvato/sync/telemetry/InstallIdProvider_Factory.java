/*
 * Builds InstallIdProvider objects for Dagger injection. get resolves a Context from the injected
 * provider on each call and passes it to newInstance, which calls the constructor, so every get
 * returns a new InstallIdProvider.
 */
package org.evvato.sync.telemetry;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstallIdProvider_Factory implements Factory<InstallIdProvider> {
  private final Provider<Context> contextProvider;

  public InstallIdProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public InstallIdProvider get() {
    return newInstance(contextProvider.get());
  }

  public static InstallIdProvider_Factory create(Provider<Context> contextProvider) {
    return new InstallIdProvider_Factory(contextProvider);
  }

  public static InstallIdProvider newInstance(Context context) {
    return new InstallIdProvider(context);
  }
}
