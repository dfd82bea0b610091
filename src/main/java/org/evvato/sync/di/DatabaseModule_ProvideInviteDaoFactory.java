/*
 * Supplies an InviteDao: get() takes the SyncDatabase from its provider and asks DatabaseModule's
 * provideInviteDao for the DAO. The static provideInviteDao does the same for a database that is
 * already resolved.
 */
package org.evvato.sync.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.local.dao.InviteDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideInviteDaoFactory implements Factory<InviteDao> {
  private final Provider<SyncDatabase> dbProvider;

  public DatabaseModule_ProvideInviteDaoFactory(Provider<SyncDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public InviteDao get() {
    // The provider is consulted on every call to get(), so no database reference is held between
    // calls.
    return provideInviteDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideInviteDaoFactory create(Provider<SyncDatabase> dbProvider) {
    return new DatabaseModule_ProvideInviteDaoFactory(dbProvider);
  }

  public static InviteDao provideInviteDao(SyncDatabase db) {
    // If the module returns null, this throws a NullPointerException instead of returning it.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideInviteDao(db));
  }
}
