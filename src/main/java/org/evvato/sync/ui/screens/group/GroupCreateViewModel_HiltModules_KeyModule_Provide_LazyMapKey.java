/*
 * Stores the fully qualified GroupCreateViewModel class name as a string, matching the KeyModule
 * lazy class key.
 */
package org.evvato.sync.ui.screens.group;

public final class GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupCreateViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.group.GroupCreateViewModel";
}
