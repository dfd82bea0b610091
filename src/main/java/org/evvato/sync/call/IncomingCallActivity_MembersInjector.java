/*
 * Sets the callManager field of an IncomingCallActivity from a CallManager provider. injectMembers
 * resolves the provider once per call and assigns the result through the static injectCallManager,
 * which writes the field directly, so that field must be visible from this package.
 */
package org.evvato.sync.call;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallManager> callManagerProvider;

  public IncomingCallActivity_MembersInjector(Provider<CallManager> callManagerProvider) {
    this.callManagerProvider = callManagerProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallManager> callManagerProvider) {
    return new IncomingCallActivity_MembersInjector(callManagerProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    injectCallManager(instance, callManagerProvider.get());
  }

  public static void injectCallManager(IncomingCallActivity instance, CallManager callManager) {
    instance.callManager = callManager;
  }
}
