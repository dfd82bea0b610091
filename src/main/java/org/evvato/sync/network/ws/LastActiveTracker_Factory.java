/*
 * Builds LastActiveTracker instances from an Android Context resolved at each get() call.
 * WsConnection_Factory takes a LastActiveTracker provider, which connects the tracker to the
 * socket connection.
 */
package org.evvato.sync.network.ws;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LastActiveTracker_Factory implements Factory<LastActiveTracker> {
  private final Provider<Context> contextProvider;

  public LastActiveTracker_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LastActiveTracker get() {
    return newInstance(contextProvider.get());
  }

  public static LastActiveTracker_Factory create(Provider<Context> contextProvider) {
    return new LastActiveTracker_Factory(contextProvider);
  }

  public static LastActiveTracker newInstance(Context context) {
    return new LastActiveTracker(context);
  }
}
