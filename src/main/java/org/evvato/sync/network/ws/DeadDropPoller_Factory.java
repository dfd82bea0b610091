/*
 * Builds DeadDropPoller from a GroupRepository, a MessagePipeline and a DropApi. get() resolves
 * each provider when called and hands the three objects to the constructor, so every call returns
 * a separate poller.
 */
package org.evvato.sync.network.ws;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.GroupRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.network.api.DropApi;

public final class DeadDropPoller_Factory implements Factory<DeadDropPoller> {
  private final Provider<GroupRepository> groupRepositoryProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<DropApi> dropApiProvider;

  /**
   * The constructor only stores the providers. Nothing is resolved until get(), so building the
   * factory does no dependency work.
   */
  public DeadDropPoller_Factory(Provider<GroupRepository> groupRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider, Provider<DropApi> dropApiProvider) {
    this.groupRepositoryProvider = groupRepositoryProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.dropApiProvider = dropApiProvider;
  }

  @Override
  public DeadDropPoller get() {
    return newInstance(groupRepositoryProvider.get(), messagePipelineProvider.get(), dropApiProvider.get());
  }

  public static DeadDropPoller_Factory create(
      Provider<GroupRepository> groupRepositoryProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<DropApi> dropApiProvider) {
    return new DeadDropPoller_Factory(groupRepositoryProvider, messagePipelineProvider, dropApiProvider);
  }

  /**
   * Takes already resolved objects for callers that hold them; the argument order matches the
   * constructor.
   */
  public static DeadDropPoller newInstance(GroupRepository groupRepository,
      MessagePipeline messagePipeline, DropApi dropApi) {
    return new DeadDropPoller(groupRepository, messagePipeline, dropApi);
  }
}
