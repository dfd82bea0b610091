/*
 * Creates SessionState through its no-argument constructor. Because the factory holds no
 * providers, create() returns one shared factory, built lazily when InstanceHolder is first
 * loaded.
 */
package org.evvato.sync.data.repository;

import dagger.internal.Factory;

public final class SessionState_Factory implements Factory<SessionState> {
  @Override
  public SessionState get() {
    return newInstance();
  }

  public static SessionState_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SessionState newInstance() {
    return new SessionState();
  }

  private static final class InstanceHolder {
    private static final SessionState_Factory INSTANCE = new SessionState_Factory();
  }
}
