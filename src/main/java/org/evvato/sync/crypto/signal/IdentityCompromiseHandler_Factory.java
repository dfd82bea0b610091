/*
 * Builds IdentityCompromiseHandler instances for dependency injection. It holds one provider per
 * constructor argument: a Context and the contact, group and message DAOs. On each get it asks
 * every provider for a value and passes the four values to the handler's constructor in that fixed
 * order. The static create only wraps the providers into a factory, while newInstance skips
 * providers and takes the four values directly.
 */
package org.evvato.sync.crypto.signal;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.ContactDao;
import org.evvato.sync.data.local.dao.GroupDao;
import org.evvato.sync.data.local.dao.MessageDao;

public final class IdentityCompromiseHandler_Factory implements Factory<IdentityCompromiseHandler> {
  private final Provider<Context> contextProvider;

  private final Provider<ContactDao> contactDaoProvider;

  private final Provider<GroupDao> groupDaoProvider;

  private final Provider<MessageDao> messageDaoProvider;

  public IdentityCompromiseHandler_Factory(Provider<Context> contextProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    this.contextProvider = contextProvider;
    this.contactDaoProvider = contactDaoProvider;
    this.groupDaoProvider = groupDaoProvider;
    this.messageDaoProvider = messageDaoProvider;
  }

  @Override
  public IdentityCompromiseHandler get() {
    // Each call asks all four providers again and builds a new handler; whether the DAOs are
    // shared between handlers depends on how the providers are scoped.
    return newInstance(contextProvider.get(), contactDaoProvider.get(), groupDaoProvider.get(), messageDaoProvider.get());
  }

  public static IdentityCompromiseHandler_Factory create(Provider<Context> contextProvider,
      Provider<ContactDao> contactDaoProvider, Provider<GroupDao> groupDaoProvider,
      Provider<MessageDao> messageDaoProvider) {
    return new IdentityCompromiseHandler_Factory(contextProvider, contactDaoProvider, groupDaoProvider, messageDaoProvider);
  }

  public static IdentityCompromiseHandler newInstance(Context context, ContactDao contactDao,
      GroupDao groupDao, MessageDao messageDao) {
    return new IdentityCompromiseHandler(context, contactDao, groupDao, messageDao);
  }
}
