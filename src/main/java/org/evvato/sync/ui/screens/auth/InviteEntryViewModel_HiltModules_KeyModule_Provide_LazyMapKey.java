/*
 * Holds the class-name string keying the KeyModule map entry, plus a typed reference field.
 */
package org.evvato.sync.ui.screens.auth;

public final class InviteEntryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.auth.InviteEntryViewModel";

  static InviteEntryViewModel keepFieldType;
}
