package org.evvato.sync.ui.screens.settings.backup;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.repository.BackupRepository;
import org.evvato.sync.data.repository.StorageRepository;

/**
 * Builds CreateBackupViewModel from a context, backup and storage providers. These are resolved
 * fresh on each get().
 */
public final class CreateBackupViewModel_Factory implements Factory<CreateBackupViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BackupRepository> backupRepositoryProvider;

  private final Provider<StorageRepository> storageRepositoryProvider;

  /**
   * The order of the context, backup repository and storage repository must match the
   * CreateBackupViewModel constructor.
   */
  public CreateBackupViewModel_Factory(Provider<Context> contextProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.backupRepositoryProvider = backupRepositoryProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
  }

  /**
   * Resolves the three providers in order, then constructs the view model. A throwing provider
   * aborts the build.
   */
  @Override
  public CreateBackupViewModel get() {
    return newInstance(contextProvider.get(), backupRepositoryProvider.get(), storageRepositoryProvider.get());
  }

  /**
   * Only stores the providers. Nothing is resolved until get().
   */
  public static CreateBackupViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider) {
    return new CreateBackupViewModel_Factory(contextProvider, backupRepositoryProvider, storageRepositoryProvider);
  }

  public static CreateBackupViewModel newInstance(Context context,
      BackupRepository backupRepository, StorageRepository storageRepository) {
    return new CreateBackupViewModel(context, backupRepository, storageRepository);
  }
}
