/*
 * Exposes the KeyModule flag as a Dagger Factory. get() boxes the true returned by
 * KeyModule.provide(), and create() returns one shared instance, built on first access through a
 * nested holder class.
 */
package org.evvato.sync.ui.screens.invite;

import dagger.internal.Factory;

public final class InvitesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static InvitesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return InvitesViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final InvitesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new InvitesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
