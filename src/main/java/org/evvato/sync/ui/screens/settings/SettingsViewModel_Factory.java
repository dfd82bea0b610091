/*
 * Builds SettingsViewModel instances for Dagger from eleven providers: the app context, the
 * settings, auth, database, storage and contact repositories, the SyncApi, the WsManager, the
 * XrayEngine, the UpdateChecker and the SessionState. The constructor and create() only store the
 * providers, and nothing is resolved until get() runs. get() asks each provider for a value in the
 * order the fields are declared and hands the results to newInstance(). newInstance() is the one
 * place that calls the view model constructor, so its parameter order must match that constructor
 * exactly.
 */
package org.evvato.sync.ui.screens.settings;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.DatabaseRepository;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.data.repository.StorageRepository;
import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.tunnel.XrayEngine;
import org.evvato.sync.network.ws.WsManager;
import org.evvato.sync.update.UpdateChecker;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Each field holds a provider rather than a value, so each get() call obtains its dependencies
   * anew; whether they come back shared or fresh depends on how each provider is scoped.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SyncApi> syncApiProvider;

  private final Provider<DatabaseRepository> databaseRepositoryProvider;

  private final Provider<StorageRepository> storageRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<XrayEngine> xrayEngineProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  private final Provider<SessionState> sessionStateProvider;

  public SettingsViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncApi> syncApiProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<XrayEngine> xrayEngineProvider,
      Provider<UpdateChecker> updateCheckerProvider, Provider<SessionState> sessionStateProvider) {
    // Stores the providers without calling them, so building the factory resolves nothing. A null
    // provider is not caught here and only fails when get() dereferences it.
    this.appContextProvider = appContextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.syncApiProvider = syncApiProvider;
    this.databaseRepositoryProvider = databaseRepositoryProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.xrayEngineProvider = xrayEngineProvider;
    this.updateCheckerProvider = updateCheckerProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  /**
   * Resolves all eleven providers left to right before constructing. If any provider throws, no
   * view model is built, and values already obtained from earlier providers are simply dropped.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(appContextProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get(), syncApiProvider.get(), databaseRepositoryProvider.get(), storageRepositoryProvider.get(), wsManagerProvider.get(), contactRepositoryProvider.get(), xrayEngineProvider.get(), updateCheckerProvider.get(), sessionStateProvider.get());
  }

  /**
   * Each call wraps the providers in a new factory, unlike the dependency-free factories in this
   * package, which hand out a single shared instance.
   */
  public static SettingsViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncApi> syncApiProvider,
      Provider<DatabaseRepository> databaseRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider, Provider<WsManager> wsManagerProvider,
      Provider<ContactRepository> contactRepositoryProvider, Provider<XrayEngine> xrayEngineProvider,
      Provider<UpdateChecker> updateCheckerProvider, Provider<SessionState> sessionStateProvider) {
    return new SettingsViewModel_Factory(appContextProvider, settingsRepositoryProvider, authRepositoryProvider, syncApiProvider, databaseRepositoryProvider, storageRepositoryProvider, wsManagerProvider, contactRepositoryProvider, xrayEngineProvider, updateCheckerProvider, sessionStateProvider);
  }

  /**
   * Builds a view model from values that are already resolved, so callers holding the dependencies
   * can skip the providers. Arguments pass straight through in the same order.
   */
  public static SettingsViewModel newInstance(Context appContext,
      SettingsRepository settingsRepository, AuthRepository authRepository, SyncApi syncApi,
      DatabaseRepository databaseRepository, StorageRepository storageRepository,
      WsManager wsManager, ContactRepository contactRepository, XrayEngine xrayEngine,
      UpdateChecker updateChecker, SessionState sessionState) {
    return new SettingsViewModel(appContext, settingsRepository, authRepository, syncApi, databaseRepository, storageRepository, wsManager, contactRepository, xrayEngine, updateChecker, sessionState);
  }
}
