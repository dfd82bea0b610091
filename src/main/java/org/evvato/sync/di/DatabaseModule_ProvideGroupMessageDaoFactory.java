/*
 * Obtains a GroupMessageDao for injection. The database comes from the stored provider and is
 * passed to DatabaseModule's provideGroupMessageDao. get() does this lookup on every call, and
 * create only wraps the provider without touching it.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.GroupMessageDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideGroupMessageDaoFactory implements Factory<GroupMessageDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideGroupMessageDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupMessageDao get() {
    return provideGroupMessageDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupMessageDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupMessageDaoFactory(dbProvider);
  }

  public static GroupMessageDao provideGroupMessageDao(SyncDatabase db) {
    // checkNotNullFromProvides turns a null module result into a NullPointerException at this
    // point rather than later at the point of use.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupMessageDao(db));
  }
}
