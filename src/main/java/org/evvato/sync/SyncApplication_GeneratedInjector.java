/*
 * Declares the injection method SingletonC implements to fill SyncApplication.
 */
package org.evvato.sync;

public interface SyncApplication_GeneratedInjector {
  void injectSyncApplication(SyncApplication syncApplication);
}
