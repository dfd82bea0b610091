/*
 * Supplies KeyModule's true flag, which get boxes as a Boolean, through one factory instance that
 * create returns to every caller.
 */
package org.evvato.sync.ui.screens.chat;

import dagger.internal.Factory;

public final class ChatListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder is loaded on the first create call, so the single instance is built lazily and
   * exactly once, with class initialization guarding against races.
   */
  private static final class InstanceHolder {
    private static final ChatListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
