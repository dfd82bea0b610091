/*
 * Lets Dagger create PDSetupViewModel objects. The constructor and create() only store the
 * providers, get() pulls one value from each and hands them to newInstance, and newInstance
 * invokes the view model constructor. The argument order is pin manager, settings repository, auth
 * repository, api, wsManager, then session state. That order is shared by the constructor,
 * create(), get() and newInstance, so adding or reordering a dependency means editing all four
 * together.
 */
package org.evvato.sync.ui.screens.pd;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.pin.PinManager;
import org.evvato.sync.data.repository.AuthRepository;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.ws.WsManager;

/**
 * Builds a PDSetupViewModel from six providers, resolving each one afresh on every get() call.
 */
public final class PDSetupViewModel_Factory implements Factory<PDSetupViewModel> {
  /**
   * None of these providers is resolved at construction, so a provider that throws shows its error
   * only when get() calls it.
   */
  private final Provider<PinManager> pinManagerProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<SessionState> sessionStateProvider;

  public PDSetupViewModel_Factory(Provider<PinManager> pinManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncApi> apiProvider,
      Provider<WsManager> wsManagerProvider, Provider<SessionState> sessionStateProvider) {
    this.pinManagerProvider = pinManagerProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.apiProvider = apiProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  /**
   * Arguments are evaluated left to right, so an exception from one provider stops the later ones
   * from being resolved.
   */
  @Override
  public PDSetupViewModel get() {
    return newInstance(pinManagerProvider.get(), settingsRepositoryProvider.get(), authRepositoryProvider.get(), apiProvider.get(), wsManagerProvider.get(), sessionStateProvider.get());
  }

  public static PDSetupViewModel_Factory create(Provider<PinManager> pinManagerProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<AuthRepository> authRepositoryProvider, Provider<SyncApi> apiProvider,
      Provider<WsManager> wsManagerProvider, Provider<SessionState> sessionStateProvider) {
    return new PDSetupViewModel_Factory(pinManagerProvider, settingsRepositoryProvider, authRepositoryProvider, apiProvider, wsManagerProvider, sessionStateProvider);
  }

  /**
   * Static, so callers already holding the six dependencies can build the view model without
   * providers; each call constructs a new instance.
   */
  public static PDSetupViewModel newInstance(PinManager pinManager,
      SettingsRepository settingsRepository, AuthRepository authRepository, SyncApi api,
      WsManager wsManager, SessionState sessionState) {
    return new PDSetupViewModel(pinManager, settingsRepository, authRepository, api, wsManager, sessionState);
  }
}
