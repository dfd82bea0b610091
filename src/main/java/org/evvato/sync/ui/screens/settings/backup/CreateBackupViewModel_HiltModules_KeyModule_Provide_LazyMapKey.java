/*
 * Holds the fully qualified CreateBackupViewModel class name that serves as the lazy map key for
 * the KeyModule entry.
 */
package org.evvato.sync.ui.screens.settings.backup;

public final class CreateBackupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CreateBackupViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.backup.CreateBackupViewModel";
}
