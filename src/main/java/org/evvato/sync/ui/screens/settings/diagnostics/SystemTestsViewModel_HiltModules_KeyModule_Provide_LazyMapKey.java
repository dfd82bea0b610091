package org.evvato.sync.ui.screens.settings.diagnostics;

public final class SystemTestsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the BindsModule key name exactly so both map entries refer to the same view model.
   */
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.settings.diagnostics.SystemTestsViewModel";


  /**
   * References the view model type so that it is kept alongside its lazy map key name.
   */
  static SystemTestsViewModel keepFieldType;
}
