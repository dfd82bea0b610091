/*
 * Creates ChatRepository objects from a ChatDao and a MessageDao. Both are requested from their
 * providers each time get() runs and are passed through newInstance to the constructor, so
 * repeated get() calls each return a new repository.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.ChatDao;
import org.evvato.sync.data.local.dao.MessageDao;

public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<ChatDao> chatDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  public ChatRepository_Factory(Provider<ChatDao> chatDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    this.chatDaoProvider = chatDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
  }

  @Override
  public ChatRepository get() {
    return newInstance(chatDaoProvider.get(), messageDaoProvider.get());
  }

  /**
   * Each call returns a separate factory holding the same two providers.
   */
  public static ChatRepository_Factory create(Provider<ChatDao> chatDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    return new ChatRepository_Factory(chatDaoProvider, messageDaoProvider);
  }

  public static ChatRepository newInstance(ChatDao chatDao, MessageDao messageDao) {
    return new ChatRepository(chatDao, messageDao);
  }
}
