/*
 * Yields a HiddenGroupDao by resolving the SyncDatabase provider and passing the database to
 * DatabaseModule's provideHiddenGroupDao. get() repeats that resolution on each call. The static
 * method lets a caller skip the provider entirely.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.HiddenGroupDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideHiddenGroupDaoFactory implements Factory<HiddenGroupDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideHiddenGroupDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public HiddenGroupDao get() {
    // Each call goes through the module again; this class keeps no DAO of its own between calls.
    return provideHiddenGroupDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideHiddenGroupDaoFactory create(Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideHiddenGroupDaoFactory(dbProvider);
  }

  public static HiddenGroupDao provideHiddenGroupDao(SyncDatabase db) {
    // checkNotNullFromProvides rejects a null result by throwing a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideHiddenGroupDao(db));
  }
}
