/*
 * Obtains a TelemetryEventDao, which is imported from the data.local package rather than
 * data.local.dao. get() resolves the SyncDatabase provider and forwards the database to
 * DatabaseModule's provideTelemetryEventDao.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.TelemetryEventDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideTelemetryEventDaoFactory implements Factory<TelemetryEventDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideTelemetryEventDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public TelemetryEventDao get() {
    // The database is fetched from its provider at this point, so constructing the factory has no
    // side effects.
    return provideTelemetryEventDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideTelemetryEventDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideTelemetryEventDaoFactory(dbProvider);
  }

  public static TelemetryEventDao provideTelemetryEventDao(SyncDatabase db) {
    // A null from the module method ends in a NullPointerException here, so get() never returns
    // null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideTelemetryEventDao(db));
  }
}
