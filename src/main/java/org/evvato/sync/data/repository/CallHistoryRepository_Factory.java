/*
 * Builds CallHistoryRepository from a MessageActionDao and a MessageDao. Both providers are stored
 * at construction and only queried inside get(). get() passes their values to newInstance and so
 * to the constructor, yielding a new repository on each call.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.MessageActionDao;
import org.evvato.sync.data.local.dao.MessageDao;

public final class CallHistoryRepository_Factory implements Factory<CallHistoryRepository> {
  private final Provider<MessageActionDao> messageActionDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  public CallHistoryRepository_Factory(Provider<MessageActionDao> messageActionDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    this.messageActionDaoProvider = messageActionDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
  }

  @Override
  public CallHistoryRepository get() {
    return newInstance(messageActionDaoProvider.get(), messageDaoProvider.get());
  }

  public static CallHistoryRepository_Factory create(
      Provider<MessageActionDao> messageActionDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    return new CallHistoryRepository_Factory(messageActionDaoProvider, messageDaoProvider);
  }

  /**
   * Takes the DAOs directly, for callers that already hold them; no provider lookup or caching
   * happens here.
   */
  public static CallHistoryRepository newInstance(MessageActionDao messageActionDao,
      MessageDao messageDao) {
    return new CallHistoryRepository(messageActionDao, messageDao);
  }
}
