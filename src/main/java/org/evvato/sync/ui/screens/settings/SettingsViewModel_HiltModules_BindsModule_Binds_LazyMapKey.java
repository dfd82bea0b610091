/*
 * Holds the fully qualified class name that serves as the lazy map key for BindsModule's
 * SettingsViewModel binding.
 */
package org.evvato.sync.ui.screens.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.SettingsViewModel";
}
