/*
 * Holds the string key for CallViewModel's flag map entry, which must match the class's full name.
 */
package org.evvato.sync.ui.screens.call;

public final class CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CallViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.call.CallViewModel";
}
