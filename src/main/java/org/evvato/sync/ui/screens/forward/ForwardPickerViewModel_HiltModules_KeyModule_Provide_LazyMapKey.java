/*
 * String form of the lazy class key used by KeyModule, plus a field typed to the view model class.
 */
package org.evvato.sync.ui.screens.forward;

public final class ForwardPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "org.evvato.sync.ui.screens.forward.ForwardPickerViewModel";

  static ForwardPickerViewModel keepFieldType;
}
