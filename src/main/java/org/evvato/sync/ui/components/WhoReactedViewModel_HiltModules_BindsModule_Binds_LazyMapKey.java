/*
 * Holds the class-name string keying the BindsModule map entry, plus a typed reference field.
 */
package org.evvato.sync.ui.components;

public final class WhoReactedViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "org.evvato.sync.ui.components.WhoReactedViewModel";

  static WhoReactedViewModel keepFieldType;
}
