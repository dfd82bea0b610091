/*
 * Builds OutboxWorker instances, which need two kinds of input. The first is the Context and
 * WorkerParameters known only when WorkManager starts a worker. The second is ten injected
 * services, from the outbox repository to the messaging transport policy. Unlike the other
 * factories, this one does not implement Factory, because its get() needs the two runtime values
 * as arguments. get() combines them with one value from each provider and calls newInstance, which
 * calls the OutboxWorker constructor.
 */
package org.evvato.sync.data.repository;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.GroupMemberDao;
import org.evvato.sync.network.http.HttpMessenger;
import org.evvato.sync.network.http.MessagingTransportPolicy;
import org.evvato.sync.network.relay.WsRelayChannel;
import org.evvato.sync.network.ws.WsManager;

public final class OutboxWorker_Factory {
  private final Provider<OutboxRepository> outboxRepositoryProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<WsRelayChannel> wsRelayChannelProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<GroupMemberDao> groupMemberDaoProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<HttpMessenger> httpMessengerProvider;

  /**
   * Last dependency, both in the field list and in the argument order of get() and newInstance.
   */
  private final Provider<MessagingTransportPolicy> transportPolicyProvider;

  /**
   * Only the ten service providers are stored. The Context and WorkerParameters are never held by
   * the factory, so one factory can serve any number of worker runs.
   */
  public OutboxWorker_Factory(Provider<OutboxRepository> outboxRepositoryProvider,
      Provider<WsManager> wsManagerProvider, Provider<WsRelayChannel> wsRelayChannelProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<GroupMemberDao> groupMemberDaoProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<HttpMessenger> httpMessengerProvider,
      Provider<MessagingTransportPolicy> transportPolicyProvider) {
    this.outboxRepositoryProvider = outboxRepositoryProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.wsRelayChannelProvider = wsRelayChannelProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.groupMemberDaoProvider = groupMemberDaoProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.httpMessengerProvider = httpMessengerProvider;
    this.transportPolicyProvider = transportPolicyProvider;
  }

  /**
   * Each call builds a new worker and requests a value from all ten providers, so a worker shares
   * objects with earlier calls only if the provider bindings return shared objects. The two
   * runtime arguments go first, matching the constructor.
   */
  public OutboxWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, outboxRepositoryProvider.get(), wsManagerProvider.get(), wsRelayChannelProvider.get(), settingsRepositoryProvider.get(), groupMemberDaoProvider.get(), contactRepositoryProvider.get(), chatRepositoryProvider.get(), groupRepositoryProvider.get(), httpMessengerProvider.get(), transportPolicyProvider.get());
  }

  /**
   * Takes only the service providers; the runtime arguments are supplied later to get().
   */
  public static OutboxWorker_Factory create(Provider<OutboxRepository> outboxRepositoryProvider,
      Provider<WsManager> wsManagerProvider, Provider<WsRelayChannel> wsRelayChannelProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<GroupMemberDao> groupMemberDaoProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<HttpMessenger> httpMessengerProvider,
      Provider<MessagingTransportPolicy> transportPolicyProvider) {
    return new OutboxWorker_Factory(outboxRepositoryProvider, wsManagerProvider, wsRelayChannelProvider, settingsRepositoryProvider, groupMemberDaoProvider, contactRepositoryProvider, chatRepositoryProvider, groupRepositoryProvider, httpMessengerProvider, transportPolicyProvider);
  }

  /**
   * Full constructor call with all twelve arguments in constructor order, the two runtime values
   * first; nothing is checked or cached.
   */
  public static OutboxWorker newInstance(Context appContext, WorkerParameters workerParams,
      OutboxRepository outboxRepository, WsManager wsManager, WsRelayChannel wsRelayChannel,
      SettingsRepository settingsRepository, GroupMemberDao groupMemberDao,
      ContactRepository contactRepository, ChatRepository chatRepository,
      GroupRepository groupRepository, HttpMessenger httpMessenger,
      MessagingTransportPolicy transportPolicy) {
    return new OutboxWorker(appContext, workerParams, outboxRepository, wsManager, wsRelayChannel, settingsRepository, groupMemberDao, contactRepository, chatRepository, groupRepository, httpMessenger, transportPolicy);
  }
}
