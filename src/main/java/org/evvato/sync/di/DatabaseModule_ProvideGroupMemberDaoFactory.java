/*
 * Hands out a GroupMemberDao by taking the SyncDatabase from its provider and asking
 * DatabaseModule's provideGroupMemberDao for the DAO. get() resolves the database on every call,
 * and the static provideGroupMemberDao accepts a database directly.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.GroupMemberDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideGroupMemberDaoFactory implements Factory<GroupMemberDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideGroupMemberDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupMemberDao get() {
    return provideGroupMemberDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupMemberDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupMemberDaoFactory(dbProvider);
  }

  public static GroupMemberDao provideGroupMemberDao(SyncDatabase db) {
    // A null from the module method raises a NullPointerException here, so callers never receive a
    // null DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupMemberDao(db));
  }
}
