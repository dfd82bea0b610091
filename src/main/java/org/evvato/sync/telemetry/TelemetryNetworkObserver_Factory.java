/*
 * Builds TelemetryNetworkObserver objects for Dagger injection from a TelemetryCollector and an
 * InstallIdProvider. create wraps the two providers. get resolves both and passes them to
 * newInstance, which calls the constructor, so every get returns a new observer.
 */
package org.evvato.sync.telemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TelemetryNetworkObserver_Factory implements Factory<TelemetryNetworkObserver> {
  private final Provider<TelemetryCollector> collectorProvider;

  /**
   * Despite its name, this field is a Provider of InstallIdProvider. get calls it to obtain the
   * InstallIdProvider instance.
   */
  private final Provider<InstallIdProvider> installIdProvider;

  public TelemetryNetworkObserver_Factory(Provider<TelemetryCollector> collectorProvider,
      Provider<InstallIdProvider> installIdProvider) {
    this.collectorProvider = collectorProvider;
    this.installIdProvider = installIdProvider;
  }

  @Override
  public TelemetryNetworkObserver get() {
    return newInstance(collectorProvider.get(), installIdProvider.get());
  }

  public static TelemetryNetworkObserver_Factory create(
      Provider<TelemetryCollector> collectorProvider,
      Provider<InstallIdProvider> installIdProvider) {
    return new TelemetryNetworkObserver_Factory(collectorProvider, installIdProvider);
  }

  public static TelemetryNetworkObserver newInstance(TelemetryCollector collector,
      InstallIdProvider installIdProvider) {
    return new TelemetryNetworkObserver(collector, installIdProvider);
  }
}
