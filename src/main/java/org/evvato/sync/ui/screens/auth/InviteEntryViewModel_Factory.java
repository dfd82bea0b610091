/*
 * Builds InviteEntryViewModel instances for Dagger from three providers: a Context, a SyncApi and
 * an AuthRepository. get resolves all three and delegates to newInstance. create and the
 * constructor only store the providers.
 */
package org.evvato.sync.ui.screens.auth;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.network.api.SyncApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class InviteEntryViewModel_Factory implements Factory<InviteEntryViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  public InviteEntryViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SyncApi> apiProvider, Provider<AuthRepository> authRepositoryProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public InviteEntryViewModel get() {
    // All three providers are queried on each call, so every get yields a new view model.
    // Arguments keep the order Context, SyncApi, AuthRepository.
    return newInstance(appContextProvider.get(), apiProvider.get(), authRepositoryProvider.get());
  }

  // Equivalent to the constructor. Nothing is resolved until get is called.
  public static InviteEntryViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SyncApi> apiProvider, Provider<AuthRepository> authRepositoryProvider) {
    return new InviteEntryViewModel_Factory(appContextProvider, apiProvider, authRepositoryProvider);
  }

  // Constructs the view model from already resolved dependencies without touching any provider.
  // This lets callers supply their own instances.
  public static InviteEntryViewModel newInstance(Context appContext, SyncApi api,
      AuthRepository authRepository) {
    return new InviteEntryViewModel(appContext, api, authRepository);
  }
}
