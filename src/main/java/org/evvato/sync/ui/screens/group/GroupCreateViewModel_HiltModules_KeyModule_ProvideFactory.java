/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. get() and the static provide() both
 * delegate to it, so every call yields true. create() hands back one shared instance.
 */
package org.evvato.sync.ui.screens.group;

import dagger.internal.Factory;

public final class GroupCreateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupCreateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupCreateViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The nested holder class is initialized only on the first create() call, and JVM
   * class-initialization rules run that setup exactly once, so every caller gets the same
   * INSTANCE.
   */
  private static final class InstanceHolder {
    private static final GroupCreateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupCreateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
