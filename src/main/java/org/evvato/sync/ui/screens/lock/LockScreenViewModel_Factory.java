/*
 * Supplies LockScreenViewModel instances to Dagger from four providers: the pin manager, duress
 * wiper, settings repository and session state. get() resolves all four in that order and forwards
 * them to newInstance, which calls the view model's constructor, so each call yields a new view
 * model. create() builds a factory around the given providers without resolving them.
 */
package org.evvato.sync.ui.screens.lock;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.pin.DuressWiper;
import org.evvato.sync.crypto.pin.PinManager;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.data.repository.SettingsRepository;

public final class LockScreenViewModel_Factory implements Factory<LockScreenViewModel> {
  private final Provider<PinManager> pinManagerProvider;

  private final Provider<DuressWiper> duressWiperProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<SessionState> sessionStateProvider;

  public LockScreenViewModel_Factory(Provider<PinManager> pinManagerProvider,
      Provider<DuressWiper> duressWiperProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    this.pinManagerProvider = pinManagerProvider;
    this.duressWiperProvider = duressWiperProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.sessionStateProvider = sessionStateProvider;
  }

  /**
   * Providers are queried only here, once per request, never when the factory is built.
   */
  @Override
  public LockScreenViewModel get() {
    return newInstance(pinManagerProvider.get(), duressWiperProvider.get(), settingsRepositoryProvider.get(), sessionStateProvider.get());
  }

  public static LockScreenViewModel_Factory create(Provider<PinManager> pinManagerProvider,
      Provider<DuressWiper> duressWiperProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<SessionState> sessionStateProvider) {
    return new LockScreenViewModel_Factory(pinManagerProvider, duressWiperProvider, settingsRepositoryProvider, sessionStateProvider);
  }

  /**
   * Usable without providers when the four dependencies are already at hand. Argument order
   * mirrors the constructor and must stay in step with get().
   */
  public static LockScreenViewModel newInstance(PinManager pinManager, DuressWiper duressWiper,
      SettingsRepository settingsRepository, SessionState sessionState) {
    return new LockScreenViewModel(pinManager, duressWiper, settingsRepository, sessionState);
  }
}
