/*
 * Creates ChatListViewModel instances from seven providers: the application context, the chat,
 * contact and group repositories, the session state, the WsManager and the TunnelSelector. The
 * constructor and create only store the providers. get pulls one value from each and hands them to
 * newInstance, which calls the view model's constructor with the arguments in the same order.
 */
package org.evvato.sync.ui.screens.chat;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.SessionState;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.ws.WsManager;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<SessionState> sessionStateProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  /**
   * The providers are kept unresolved, so building the factory obtains none of the seven
   * dependencies. Nothing is fetched until get runs.
   */
  public ChatListViewModel_Factory(Provider<Context> appContextProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SessionState> sessionStateProvider, Provider<WsManager> wsManagerProvider,
      Provider<TunnelSelector> tunnelSelectorProvider) {
    this.appContextProvider = appContextProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.sessionStateProvider = sessionStateProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
  }

  @Override
  public ChatListViewModel get() {
    // Arguments are evaluated left to right, so the context is fetched first and the tunnel
    // selector last. Each call constructs a new ChatListViewModel, while whether the dependencies
    // themselves are new depends on how their providers are bound.
    return newInstance(appContextProvider.get(), chatRepositoryProvider.get(), contactRepositoryProvider.get(), groupRepositoryProvider.get(), sessionStateProvider.get(), wsManagerProvider.get(), tunnelSelectorProvider.get());
  }

  public static ChatListViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<SessionState> sessionStateProvider, Provider<WsManager> wsManagerProvider,
      Provider<TunnelSelector> tunnelSelectorProvider) {
    // Calling create is the same as calling the constructor, and it returns a separate factory on
    // each call.
    return new ChatListViewModel_Factory(appContextProvider, chatRepositoryProvider, contactRepositoryProvider, groupRepositoryProvider, sessionStateProvider, wsManagerProvider, tunnelSelectorProvider);
  }

  public static ChatListViewModel newInstance(Context appContext, ChatRepository chatRepository,
      ContactRepository contactRepository, GroupRepository groupRepository,
      SessionState sessionState, WsManager wsManager, TunnelSelector tunnelSelector) {
    // newInstance does not use the providers, so a caller that already holds all seven objects can
    // build the view model directly.
    return new ChatListViewModel(appContext, chatRepository, contactRepository, groupRepository, sessionState, wsManager, tunnelSelector);
  }
}
