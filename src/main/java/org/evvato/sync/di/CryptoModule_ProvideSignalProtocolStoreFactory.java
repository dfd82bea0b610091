/*
 * Builds a SignalProtocolStoreImpl for dependency injection by pulling a SignalDao, an
 * AuthRepository and an IdentityCompromiseHandler from their providers and handing them to
 * CryptoModule's provideSignalProtocolStore. The instance method get() resolves the three
 * providers each time it is called. The static provideSignalProtocolStore takes dependencies that
 * are already resolved. Both paths end in the same non-null check on the module's result.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.crypto.signal.IdentityCompromiseHandler;
import org.evvato.sync.crypto.signal.SignalProtocolStoreImpl;
import org.evvato.sync.data.local.dao.SignalDao;
import org.evvato.sync.data.repository.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CryptoModule_ProvideSignalProtocolStoreFactory implements Factory<SignalProtocolStoreImpl> {
  // Providers are stored rather than their values, so nothing is resolved at construction and each
  // dependency is fetched only when get() runs.
  private final Provider<SignalDao> signalDaoProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<IdentityCompromiseHandler> identityCompromiseHandlerProvider;

  public CryptoModule_ProvideSignalProtocolStoreFactory(
      Provider<SignalDao> signalDaoProvider, Provider<AuthRepository> authRepositoryProvider,
      Provider<IdentityCompromiseHandler> identityCompromiseHandlerProvider) {
    this.signalDaoProvider = signalDaoProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.identityCompromiseHandlerProvider = identityCompromiseHandlerProvider;
  }

  @Override
  public SignalProtocolStoreImpl get() {
    // Java evaluates arguments left to right, so the DAO is resolved before the repository and
    // then the handler; if one provider throws, the ones after it are never asked.
    return provideSignalProtocolStore(signalDaoProvider.get(), authRepositoryProvider.get(), identityCompromiseHandlerProvider.get());
  }

  public static CryptoModule_ProvideSignalProtocolStoreFactory create(
      Provider<SignalDao> signalDaoProvider, Provider<AuthRepository> authRepositoryProvider,
      Provider<IdentityCompromiseHandler> identityCompromiseHandlerProvider) {
    return new CryptoModule_ProvideSignalProtocolStoreFactory(signalDaoProvider, authRepositoryProvider, identityCompromiseHandlerProvider);
  }

  public static SignalProtocolStoreImpl provideSignalProtocolStore(SignalDao signalDao,
      AuthRepository authRepository, IdentityCompromiseHandler identityCompromiseHandler) {
    return Preconditions.checkNotNullFromProvides(CryptoModule.INSTANCE.provideSignalProtocolStore(signalDao, authRepository, identityCompromiseHandler));
  }
}
