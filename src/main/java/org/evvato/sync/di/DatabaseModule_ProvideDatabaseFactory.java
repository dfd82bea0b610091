/*
 * Supplies the SyncDatabase to the injection graph. get() asks the Context and
 * StorageKeyRepository providers for their current values and passes them to DatabaseModule's
 * provideDatabase. The module's result must not be null. The static create and provideDatabase
 * methods offer the same path, either from providers or from ready instances.
 */
package org.evvato.sync.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.repository.StorageKeyRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<SyncDatabase> {
  private final Provider<Context> contextProvider;

  private final Provider<StorageKeyRepository> storageKeyRepositoryProvider;

  public DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider,
      Provider<StorageKeyRepository> storageKeyRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.storageKeyRepositoryProvider = storageKeyRepositoryProvider;
  }

  @Override
  public SyncDatabase get() {
    // No result is cached in this class, so each call to get() runs the module method again with
    // freshly obtained arguments.
    return provideDatabase(contextProvider.get(), storageKeyRepositoryProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider,
      Provider<StorageKeyRepository> storageKeyRepositoryProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider, storageKeyRepositoryProvider);
  }

  public static SyncDatabase provideDatabase(Context context,
      StorageKeyRepository storageKeyRepository) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, instead
    // of passing a null database on.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context, storageKeyRepository));
  }
}
