/*
 * Holds the fully qualified InvitesViewModel name used as the lazy map key.
 */
package org.evvato.sync.ui.screens.invite;

public final class InvitesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InvitesViewModel keepFieldType;

  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.invite.InvitesViewModel";
}
