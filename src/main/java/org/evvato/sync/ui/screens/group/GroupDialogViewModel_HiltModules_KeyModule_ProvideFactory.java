/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. get() and the static provide() both
 * delegate to it, so every call yields true. create() returns a single shared instance.
 */
package org.evvato.sync.ui.screens.group;

import dagger.internal.Factory;

public final class GroupDialogViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GroupDialogViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GroupDialogViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class defers creating INSTANCE until create() first touches it. JVM
   * class-initialization rules guarantee that setup runs only once.
   */
  private static final class InstanceHolder {
    private static final GroupDialogViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GroupDialogViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
