package org.evvato.sync.ui.screens.settings.diagnostics;

public final class SystemTestsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal the fully qualified class name of SystemTestsViewModel; renaming or moving the
   * class without updating this breaks the lazy key lookup.
   */
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel";


  /**
   * References the view model type so that it is kept alongside its lazy map key name.
   */
  static SystemTestsViewModel keepFieldType;
}
