/*
 * Builds SeedPhraseViewModel instances for Dagger from a Context provider and a BackupManager
 * provider. get resolves both and delegates to newInstance.
 */
package org.evvato.sync.ui.screens.auth;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;
import org.evvato.sync.crypto.backup.BackupManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class SeedPhraseViewModel_Factory implements Factory<SeedPhraseViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BackupManager> backupManagerProvider;

  public SeedPhraseViewModel_Factory(Provider<Context> contextProvider,
      Provider<BackupManager> backupManagerProvider) {
    this.contextProvider = contextProvider;
    this.backupManagerProvider = backupManagerProvider;
  }

  @Override
  public SeedPhraseViewModel get() {
    // Both providers are queried on each call, so every get yields a new view model.
    return newInstance(contextProvider.get(), backupManagerProvider.get());
  }

  // Equivalent to the constructor. Nothing is resolved until get is called.
  public static SeedPhraseViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BackupManager> backupManagerProvider) {
    return new SeedPhraseViewModel_Factory(contextProvider, backupManagerProvider);
  }

  // Constructs the view model from already resolved dependencies without touching any provider.
  public static SeedPhraseViewModel newInstance(Context context, BackupManager backupManager) {
    return new SeedPhraseViewModel(context, backupManager);
  }
}
