/*
 * Declares the one method a Hilt component implements to inject an IncomingCallActivity.
 */
package org.evvato.sync.call;

public interface IncomingCallActivity_GeneratedInjector {
  void injectIncomingCallActivity(IncomingCallActivity incomingCallActivity);
}
