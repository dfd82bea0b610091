/*
 * Stores the fully qualified GroupListViewModel class name as a string, matching the BindsModule
 * lazy class key.
 */
package org.evvato.sync.ui.screens.group;

public final class GroupListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupListViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.group.GroupListViewModel";
}
