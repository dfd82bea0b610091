/*
 * Declares the one method a Hilt component implements to inject a CallForegroundService.
 */
package org.evvato.sync.call;

public interface CallForegroundService_GeneratedInjector {
  void injectCallForegroundService(CallForegroundService callForegroundService);
}
