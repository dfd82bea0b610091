/*
 * Builds SetupViewModel instances for Dagger from a KeyGenerator provider and an AuthRepository
 * provider. get resolves both and delegates to newInstance. create and the constructor only store
 * the providers.
 */
package org.evvato.sync.ui.screens.auth;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.signal.KeyGenerator;
import org.evvato.sync.data.repository.AuthRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SetupViewModel_Factory implements Factory<SetupViewModel> {
  private final Provider<KeyGenerator> keyGeneratorProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public SetupViewModel_Factory(Provider<KeyGenerator> keyGeneratorProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    this.keyGeneratorProvider = keyGeneratorProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public SetupViewModel get() {
    // Both providers are queried on each call, so every get yields a new view model.
    return newInstance(keyGeneratorProvider.get(), authRepositoryProvider.get());
  }

  // Equivalent to the constructor. Nothing is resolved until get is called.
  public static SetupViewModel_Factory create(Provider<KeyGenerator> keyGeneratorProvider,
      Provider<AuthRepository> authRepositoryProvider) {
    return new SetupViewModel_Factory(keyGeneratorProvider, authRepositoryProvider);
  }

  // Constructs the view model from already resolved dependencies without touching any provider.
  public static SetupViewModel newInstance(KeyGenerator keyGenerator,
      AuthRepository authRepository) {
    return new SetupViewModel(keyGenerator, authRepository);
  }
}
