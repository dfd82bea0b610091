/*
 * Creates the MessageActionDao for injection. The SyncDatabase is fetched from the stored provider
 * and passed to DatabaseModule's provideMessageActionDao. The same null check applies whether the
 * DAO is reached through get() or through the static method.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.MessageActionDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideMessageActionDaoFactory implements Factory<MessageActionDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideMessageActionDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public MessageActionDao get() {
    // Resolution happens here at call time; a failure in the database provider surfaces from get()
    // itself.
    return provideMessageActionDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideMessageActionDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideMessageActionDaoFactory(dbProvider);
  }

  public static MessageActionDao provideMessageActionDao(SyncDatabase db) {
    // A null module result raises a NullPointerException here rather than being handed to the
    // caller.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideMessageActionDao(db));
  }
}
