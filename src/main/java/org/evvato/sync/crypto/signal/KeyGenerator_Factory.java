/*
 * Supplies KeyGenerator instances from an AuthRepository provider and a SignalDao provider. get
 * resolves both on every call and hands them to newInstance, which calls the constructor with the
 * repository first and the DAO second.
 */
package org.evvato.sync.crypto.signal;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.SignalDao;
import org.evvato.sync.data.repository.AuthRepository;

public final class KeyGenerator_Factory implements Factory<KeyGenerator> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SignalDao> signalDaoProvider;

  public KeyGenerator_Factory(Provider<AuthRepository> authRepositoryProvider,
      Provider<SignalDao> signalDaoProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
    this.signalDaoProvider = signalDaoProvider;
  }

  @Override
  public KeyGenerator get() {
    // Nothing is cached here, so every get yields a fresh KeyGenerator.
    return newInstance(authRepositoryProvider.get(), signalDaoProvider.get());
  }

  public static KeyGenerator_Factory create(Provider<AuthRepository> authRepositoryProvider,
      Provider<SignalDao> signalDaoProvider) {
    return new KeyGenerator_Factory(authRepositoryProvider, signalDaoProvider);
  }

  public static KeyGenerator newInstance(AuthRepository authRepository, SignalDao signalDao) {
    return new KeyGenerator(authRepository, signalDao);
  }
}
