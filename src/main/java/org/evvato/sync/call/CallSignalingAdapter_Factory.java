/*
 * Creates CallSignalingAdapter objects from seven providers: a context, a CallSessionController, a
 * lazily built MessagePipeline, chat, contact and settings repositories, and a MessageActionDao.
 * The controller, repositories and DAO are resolved when get() runs, so building an adapter also
 * builds a CallSessionController unless that binding caches one. The MessagePipeline is deferred
 * through DoubleCheck.lazy until the adapter first uses it. The CallManager factory also takes
 * both an adapter and a controller, so all three call types are linked through these providers.
 */
package org.evvato.sync.call;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.MessageActionDao;
import org.evvato.sync.data.repository.ChatRepository;
import org.evvato.sync.data.repository.ContactRepository;
import org.evvato.sync.data.repository.MessagePipeline;
import org.evvato.sync.data.repository.SettingsRepository;

public final class CallSignalingAdapter_Factory implements Factory<CallSignalingAdapter> {
  private final Provider<Context> appContextProvider;

  /**
   * The controller is resolved before the adapter is built. Unless the controller is scoped, this
   * adapter and a CallManager can each end up with a separate CallSessionController.
   */
  private final Provider<CallSessionController> controllerProvider;

  private final Provider<MessagePipeline> messagePipelineProvider;

  private final Provider<ChatRepository> chatRepositoryProvider;

  private final Provider<ContactRepository> contactRepositoryProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<MessageActionDao> messageActionDaoProvider;

  public CallSignalingAdapter_Factory(Provider<Context> appContextProvider,
      Provider<CallSessionController> controllerProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessageActionDao> messageActionDaoProvider) {
    this.appContextProvider = appContextProvider;
    this.controllerProvider = controllerProvider;
    this.messagePipelineProvider = messagePipelineProvider;
    this.chatRepositoryProvider = chatRepositoryProvider;
    this.contactRepositoryProvider = contactRepositoryProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.messageActionDaoProvider = messageActionDaoProvider;
  }

  /**
   * Providers run left to right as arguments are evaluated. If one throws, the objects already
   * resolved are discarded and no adapter is returned.
   */
  @Override
  public CallSignalingAdapter get() {
    return newInstance(appContextProvider.get(), controllerProvider.get(), DoubleCheck.lazy(messagePipelineProvider), chatRepositoryProvider.get(), contactRepositoryProvider.get(), settingsRepositoryProvider.get(), messageActionDaoProvider.get());
  }

  public static CallSignalingAdapter_Factory create(Provider<Context> appContextProvider,
      Provider<CallSessionController> controllerProvider,
      Provider<MessagePipeline> messagePipelineProvider,
      Provider<ChatRepository> chatRepositoryProvider,
      Provider<ContactRepository> contactRepositoryProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<MessageActionDao> messageActionDaoProvider) {
    return new CallSignalingAdapter_Factory(appContextProvider, controllerProvider, messagePipelineProvider, chatRepositoryProvider, contactRepositoryProvider, settingsRepositoryProvider, messageActionDaoProvider);
  }

  /**
   * Argument order must match the CallSignalingAdapter constructor. The Lazy parameter means the
   * pipeline is not needed at construction time.
   */
  public static CallSignalingAdapter newInstance(Context appContext,
      CallSessionController controller, Lazy<MessagePipeline> messagePipeline,
      ChatRepository chatRepository, ContactRepository contactRepository,
      SettingsRepository settingsRepository, MessageActionDao messageActionDao) {
    return new CallSignalingAdapter(appContext, controller, messagePipeline, chatRepository, contactRepository, settingsRepository, messageActionDao);
  }
}
