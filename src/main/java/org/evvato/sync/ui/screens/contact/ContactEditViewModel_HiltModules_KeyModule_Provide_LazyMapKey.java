/*
 * String form of the lazy class key used by KeyModule, plus a field typed to the view model class.
 */
package org.evvato.sync.ui.screens.contact;

public final class ContactEditViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.contact.ContactEditViewModel";

  static ContactEditViewModel keepFieldType;
}
