/*
 * Holds the string key for ChatListViewModel's flag map entry, which must equal the class's full
 * name.
 */
package org.evvato.sync.ui.screens.chat;

public final class ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatListViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.chat.ChatListViewModel";
}
