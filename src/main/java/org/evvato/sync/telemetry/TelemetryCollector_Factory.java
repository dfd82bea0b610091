/*
 * Builds TelemetryCollector objects for Dagger injection around a NetworkEventDao. get resolves
 * the DAO from its provider on each call and passes it to newInstance, which calls the
 * constructor, so every get returns a new collector.
 */
package org.evvato.sync.telemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.telemetry.db.NetworkEventDao;

public final class TelemetryCollector_Factory implements Factory<TelemetryCollector> {
  private final Provider<NetworkEventDao> daoProvider;

  public TelemetryCollector_Factory(Provider<NetworkEventDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public TelemetryCollector get() {
    return newInstance(daoProvider.get());
  }

  public static TelemetryCollector_Factory create(Provider<NetworkEventDao> daoProvider) {
    return new TelemetryCollector_Factory(daoProvider);
  }

  public static TelemetryCollector newInstance(NetworkEventDao dao) {
    return new TelemetryCollector(dao);
  }
}
