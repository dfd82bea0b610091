/*
 * Holds the class-name string keying the BindsModule map entry, plus a typed field.
 */
package org.evvato.sync.ui.screens.auth;

public final class SetupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.auth.SetupViewModel";

  static SetupViewModel keepFieldType;
}
