/*
 * Holds the fully qualified DiagnosticsViewModel class name that serves as the lazy map key for
 * the BindsModule binding.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

public final class DiagnosticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel";
}
