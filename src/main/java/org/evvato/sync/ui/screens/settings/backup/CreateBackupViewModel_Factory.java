package org.evvato.sync.ui.screens.settings.backup;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.crypto.backup.BackupManager;
import org.evvato.sync.data.repository.BackupRepository;
import org.evvato.sync.data.repository.StorageRepository;

/**
 * Builds CreateBackupViewModel from a context, backup, storage and backup manager providers. These are resolved
 * fresh on each get().
 */
public final class CreateBackupViewModel_Factory implements Factory<CreateBackupViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BackupRepository> backupRepositoryProvider;

  private final Provider<StorageRepository> storageRepositoryProvider;

  private final Provider<BackupManager> backupManagerProvider;

  /**
   * The order of the context, backup repository, storage repository and backup manager must match the
   * CreateBackupViewModel constructor.
   */
  public CreateBackupViewModel_Factory(Provider<Context> contextProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider,
      Provider<BackupManager> backupManagerProvider) {
    this.contextProvider = contextProvider;
    this.backupRepositoryProvider = backupRepositoryProvider;
    this.storageRepositoryProvider = storageRepositoryProvider;
    this.backupManagerProvider = backupManagerProvider;
  }

  /**
   * Resolves the four providers in order, then constructs the view model. A throwing provider
   * aborts the build.
   */
  @Override
  public CreateBackupViewModel get() {
    return newInstance(contextProvider.get(), backupRepositoryProvider.get(), storageRepositoryProvider.get(), backupManagerProvider.get());
  }

  /**
   * Only stores the providers. Nothing is resolved until get().
   */
  public static CreateBackupViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<StorageRepository> storageRepositoryProvider,
      Provider<BackupManager> backupManagerProvider) {
    return new CreateBackupViewModel_Factory(contextProvider, backupRepositoryProvider, storageRepositoryProvider, backupManagerProvider);
  }

  public static CreateBackupViewModel newInstance(Context context,
      BackupRepository backupRepository, StorageRepository storageRepository,
      BackupManager backupManager) {
    return new CreateBackupViewModel(context, backupRepository, storageRepository, backupManager);
  }
}
