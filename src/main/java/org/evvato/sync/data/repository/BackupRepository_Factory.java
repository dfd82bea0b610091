/*
 * Supplies BackupRepository instances built from four DAOs for contacts, groups, direct messages
 * and group messages. Each get() pulls one value from every stored provider, in the order the
 * BackupRepository constructor expects, and hands them to newInstance. No instance is cached, so
 * every call yields a new repository.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.ContactDao;
import org.evvato.sync.data.local.dao.GroupDao;
import org.evvato.sync.data.local.dao.GroupMessageDao;
import org.evvato.sync.data.local.dao.MessageDao;

public final class BackupRepository_Factory implements Factory<BackupRepository> {
  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<GroupMessageDao> groupMessageDaoProvider;

  /**
   * Stores the providers without calling them, so DAO lookup is deferred until get().
   */
  public BackupRepository_Factory(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<GroupMessageDao> groupMessageDaoProvider) {
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
    this.groupMessageDaoProvider = groupMessageDaoProvider;
  }

  /**
   * If any provider's get() throws, the exception propagates and no repository is built.
   */
  @Override
  public BackupRepository get() {
    return newInstance(contactDaoProvider.get(), groupDaoProvider.get(), messageDaoProvider.get(), groupMessageDaoProvider.get());
  }

  public static BackupRepository_Factory create(Provider<ContactDao> contactDaoProvider,
      Provider<GroupDao> groupDaoProvider, Provider<MessageDao> messageDaoProvider,
      Provider<GroupMessageDao> groupMessageDaoProvider) {
    return new BackupRepository_Factory(contactDaoProvider, groupDaoProvider, messageDaoProvider, groupMessageDaoProvider);
  }

  /**
   * Direct construction path that bypasses the providers; arguments are passed through as given.
   */
  public static BackupRepository newInstance(ContactDao contactDao, GroupDao groupDao,
      MessageDao messageDao, GroupMessageDao groupMessageDao) {
    return new BackupRepository(contactDao, groupDao, messageDao, groupMessageDao);
  }
}
