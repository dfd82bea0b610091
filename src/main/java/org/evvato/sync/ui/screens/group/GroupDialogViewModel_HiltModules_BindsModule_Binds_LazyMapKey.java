/*
 * Stores the fully qualified GroupDialogViewModel class name as a string, matching the BindsModule
 * lazy class key.
 */
package org.evvato.sync.ui.screens.group;

public final class GroupDialogViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupDialogViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.group.GroupDialogViewModel";
}
