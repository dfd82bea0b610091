/*
 * Builds MessagePipeline from five messaging parts: a MessagePipelineImpl, a sender, a receiver,
 * an outbox scheduler and a relay dispatcher. Each get() resolves the five providers in that order
 * and passes the results to newInstance, which calls the MessagePipeline constructor. The factory
 * keeps no state beyond the providers, so every call returns a new pipeline.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.messaging.MessagePipelineImpl;
import org.evvato.sync.data.repository.messaging.MessageReceiver;
import org.evvato.sync.data.repository.messaging.MessageSender;
import org.evvato.sync.data.repository.messaging.OutboxScheduler;
import org.evvato.sync.data.repository.messaging.RelayDispatcher;

public final class MessagePipeline_Factory implements Factory<MessagePipeline> {
  /**
   * The pipeline receives an implementation object alongside the separate parts, each from its own
   * provider. Whether the implementation shares those parts depends on the provider bindings, not
   * on this factory.
   */
  private final Provider<MessagePipelineImpl> implProvider;

  private final Provider<MessageSender> senderProvider;

  private final Provider<MessageReceiver> receiverProvider;

  private final Provider<OutboxScheduler> schedulerProvider;

  private final Provider<RelayDispatcher> relayProvider;

  public MessagePipeline_Factory(Provider<MessagePipelineImpl> implProvider,
      Provider<MessageSender> senderProvider, Provider<MessageReceiver> receiverProvider,
      Provider<OutboxScheduler> schedulerProvider, Provider<RelayDispatcher> relayProvider) {
    this.implProvider = implProvider;
    this.senderProvider = senderProvider;
    this.receiverProvider = receiverProvider;
    this.schedulerProvider = schedulerProvider;
    this.relayProvider = relayProvider;
  }

  @Override
  public MessagePipeline get() {
    return newInstance(implProvider.get(), senderProvider.get(), receiverProvider.get(), schedulerProvider.get(), relayProvider.get());
  }

  public static MessagePipeline_Factory create(Provider<MessagePipelineImpl> implProvider,
      Provider<MessageSender> senderProvider, Provider<MessageReceiver> receiverProvider,
      Provider<OutboxScheduler> schedulerProvider, Provider<RelayDispatcher> relayProvider) {
    return new MessagePipeline_Factory(implProvider, senderProvider, receiverProvider, schedulerProvider, relayProvider);
  }

  /**
   * Takes parts that are already built, so callers can assemble a pipeline without providers.
   */
  public static MessagePipeline newInstance(MessagePipelineImpl impl, MessageSender sender,
      MessageReceiver receiver, OutboxScheduler scheduler, RelayDispatcher relay) {
    return new MessagePipeline(impl, sender, receiver, scheduler, relay);
  }
}
