/*
 * Stores the fully qualified GroupInfoViewModel class name as a string, matching the KeyModule
 * lazy class key.
 */
package org.evvato.sync.ui.screens.group;

public final class GroupInfoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupInfoViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.group.GroupInfoViewModel";
}
