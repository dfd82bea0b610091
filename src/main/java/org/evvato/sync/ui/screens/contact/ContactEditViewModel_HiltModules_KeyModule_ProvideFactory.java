/*
 * Supplies KeyModule's boolean map value. get and the static provide both delegate to
 * KeyModule.provide and so yield true.
 */
package org.evvato.sync.ui.screens.contact;

import dagger.internal.Factory;

public final class ContactEditViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Always returns one shared instance, created by the JVM when InstanceHolder is first
   * initialised.
   */
  public static ContactEditViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContactEditViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ContactEditViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactEditViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
