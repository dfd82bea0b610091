/*
 * Holds the fully qualified DiagnosticsViewModel class name that serves as the lazy map key for
 * the KeyModule provider entry.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

public final class DiagnosticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DiagnosticsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.diagnostics.DiagnosticsViewModel";
}
