/*
 * Declares the one method the activity component uses to inject MainActivity.
 */
package org.evvato.sync;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
