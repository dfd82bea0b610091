/*
 * Holds the string key for CallsViewModel's flag map entry, which must equal the class's full
 * name.
 */
package org.evvato.sync.ui.screens.calls;

public final class CallsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CallsViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.calls.CallsViewModel";
}
