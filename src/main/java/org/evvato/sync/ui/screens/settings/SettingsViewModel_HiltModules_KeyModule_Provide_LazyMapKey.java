/*
 * Holds the fully qualified class name that serves as the lazy map key for KeyModule's
 * SettingsViewModel entry.
 */
package org.evvato.sync.ui.screens.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.SettingsViewModel";
}
