/*
 * Holds the string key for DialogViewModel's flag map entry, which must equal the class's full
 * name.
 */
package org.evvato.sync.ui.screens.chat;

public final class DialogViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static DialogViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.chat.DialogViewModel";
}
