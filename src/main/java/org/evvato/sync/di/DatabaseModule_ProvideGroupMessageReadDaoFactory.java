/*
 * Provides the GroupMessageReadDao. get() fetches the SyncDatabase from its provider and forwards
 * it to DatabaseModule's provideGroupMessageReadDao. The static variant of that method serves
 * callers that already hold a database instance.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.GroupMessageReadDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideGroupMessageReadDaoFactory implements Factory<GroupMessageReadDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideGroupMessageReadDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupMessageReadDao get() {
    // The database provider is asked anew on each call; whether the same SyncDatabase comes back
    // depends on that provider, not on this class.
    return provideGroupMessageReadDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupMessageReadDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupMessageReadDaoFactory(dbProvider);
  }

  public static GroupMessageReadDao provideGroupMessageReadDao(SyncDatabase db) {
    // The result is null-checked, and a null here fails with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupMessageReadDao(db));
  }
}
