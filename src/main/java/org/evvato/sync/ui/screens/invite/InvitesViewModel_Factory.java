/*
 * Supplies InvitesViewModel instances to Dagger from six stored providers. On each get(), every
 * provider is resolved and the results go, in a fixed order, through newInstance to the view
 * model's constructor, so each call returns a new view model. The static create method wraps the
 * given providers in a new factory without resolving them. newInstance lets callers that already
 * hold the six dependencies build the view model directly. The factory keeps no state beyond the
 * providers.
 */
package org.evvato.sync.ui.screens.invite;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.InviteRepository;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.api.SyncApi;
import org.evvato.sync.network.ws.WsManager;

public final class InvitesViewModel_Factory implements Factory<InvitesViewModel> {
  /**
   * Providers are stored unresolved, so nothing is fetched until get() runs.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<InviteRepository> inviteRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  public InvitesViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SyncApi> apiProvider, Provider<InviteRepository> inviteRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WsManager> wsManagerProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.inviteRepositoryProvider = inviteRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  /**
   * Each call asks every provider again, left to right, so whatever each returns at that moment
   * goes into the new view model.
   */
  @Override
  public InvitesViewModel get() {
    return newInstance(appContextProvider.get(), apiProvider.get(), inviteRepositoryProvider.get(), contactRepositoryProvider.get(), settingsRepositoryProvider.get(), wsManagerProvider.get());
  }

  public static InvitesViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SyncApi> apiProvider, Provider<InviteRepository> inviteRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WsManager> wsManagerProvider) {
    return new InvitesViewModel_Factory(appContextProvider, apiProvider, inviteRepositoryProvider, contactRepositoryProvider, settingsRepositoryProvider, wsManagerProvider);
  }

  /**
   * Argument order must match the InvitesViewModel constructor: context, api, the invite, contact
   * and settings repositories, then wsManager. Any reordering has to be repeated in the
   * constructor, create() and get().
   */
  public static InvitesViewModel newInstance(Context appContext, SyncApi api,
      InviteRepository inviteRepository, ContactRepository contactRepository,
      SettingsRepository settingsRepository, WsManager wsManager) {
    return new InvitesViewModel(appContext, api, inviteRepository, contactRepository, settingsRepository, wsManager);
  }
}
