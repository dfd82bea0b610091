/*
 * Produces a HiddenContactDao from the SyncDatabase. get() resolves the database provider and
 * hands the result to DatabaseModule's provideHiddenContactDao. Both get() and the static
 * provideHiddenContactDao route through the same non-null check.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.HiddenContactDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideHiddenContactDaoFactory implements Factory<HiddenContactDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideHiddenContactDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public HiddenContactDao get() {
    // The database is resolved lazily here, not in the constructor, so building the factory does
    // not open or create the database.
    return provideHiddenContactDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideHiddenContactDaoFactory create(
      Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideHiddenContactDaoFactory(dbProvider);
  }

  public static HiddenContactDao provideHiddenContactDao(SyncDatabase db) {
    // A null DAO from the module stops here with a NullPointerException.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideHiddenContactDao(db));
  }
}
