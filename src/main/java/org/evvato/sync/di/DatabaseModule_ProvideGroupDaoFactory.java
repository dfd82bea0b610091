package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.GroupDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideGroupDaoFactory implements Factory<GroupDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideGroupDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public GroupDao get() {
    return provideGroupDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideGroupDaoFactory create(Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideGroupDaoFactory(dbProvider);
  }

  public static GroupDao provideGroupDao(SyncDatabase db) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideGroupDao(db));
  }
}
