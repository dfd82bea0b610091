/*
 * Builds StorageKeyRepository from an Android Context and an AuthRepository. get() resolves both
 * providers each time it is called and passes them to newInstance, so each call returns a new
 * repository.
 */
package org.evvato.sync.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StorageKeyRepository_Factory implements Factory<StorageKeyRepository> {
  private final Provider<Context> contextProvider;

  /**
   * The AuthRepository comes through its own binding; this factory neither builds nor caches it.
   */
  private final Provider<AuthRepository> authRepositoryProvider;

  public StorageKeyRepository_Factory(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public StorageKeyRepository get() {
    return newInstance(contextProvider.get(), authRepositoryProvider.get());
  }

  public static StorageKeyRepository_Factory create(Provider<Context> contextProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new StorageKeyRepository_Factory(contextProvider, authRepositoryProvider);
  }

  public static StorageKeyRepository newInstance(Context context, AuthRepository authRepository) {
    return new StorageKeyRepository(context, authRepository);
  }
}
