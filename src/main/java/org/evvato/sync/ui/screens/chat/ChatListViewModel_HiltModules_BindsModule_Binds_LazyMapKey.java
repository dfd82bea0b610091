/*
 * Holds the string key for ChatListViewModel's ViewModel map entry, which must equal the class's
 * full name.
 */
package org.evvato.sync.ui.screens.chat;

public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatListViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.chat.ChatListViewModel";
}
