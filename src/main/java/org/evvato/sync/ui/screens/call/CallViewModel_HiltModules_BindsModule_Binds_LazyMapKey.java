/*
 * Holds the string key for CallViewModel's ViewModel map entry, which must match the class's full
 * name.
 */
package org.evvato.sync.ui.screens.call;

public final class CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CallViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.call.CallViewModel";
}
