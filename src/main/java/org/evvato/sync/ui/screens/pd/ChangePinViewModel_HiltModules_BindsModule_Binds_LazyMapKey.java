/*
 * Holds the fully qualified ChangePinViewModel name used as the lazy map key.
 */
package org.evvato.sync.ui.screens.pd;

public final class ChangePinViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChangePinViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.pd.ChangePinViewModel";
}
