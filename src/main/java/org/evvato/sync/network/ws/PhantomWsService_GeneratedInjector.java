/*
 * Implemented by an injector component to fill a PhantomWsService's fields through field
 * injection.
 */
package org.evvato.sync.network.ws;

public interface PhantomWsService_GeneratedInjector {
  void injectPhantomWsService(PhantomWsService phantomWsService);
}
