/*
 * Provides the SignalDao. get() resolves the SyncDatabase provider and passes the database to
 * DatabaseModule's provideSignalDao. The static provideSignalDao accepts a database that the
 * caller already holds.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.SignalDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideSignalDaoFactory implements Factory<SignalDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideSignalDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SignalDao get() {
    // The database is looked up on every call; this class stores only the provider, never a DAO.
    return provideSignalDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideSignalDaoFactory create(Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideSignalDaoFactory(dbProvider);
  }

  public static SignalDao provideSignalDao(SyncDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException when the module hands back null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideSignalDao(db));
  }
}
