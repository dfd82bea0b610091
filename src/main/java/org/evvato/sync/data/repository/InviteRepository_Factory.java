/*
 * Creates an InviteRepository around a single InviteDao. The DAO is fetched from its provider on
 * every get() call, and each call returns a new repository; newInstance accepts the DAO directly.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.InviteDao;

public final class InviteRepository_Factory implements Factory<InviteRepository> {
  private final Provider<InviteDao> daoProvider;

  public InviteRepository_Factory(Provider<InviteDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public InviteRepository get() {
    return newInstance(daoProvider.get());
  }

  public static InviteRepository_Factory create(Provider<InviteDao> daoProvider) {
    return new InviteRepository_Factory(daoProvider);
  }

  public static InviteRepository newInstance(InviteDao dao) {
    return new InviteRepository(dao);
  }
}
