/*
 * Builds TelemetryReporter instances from three providers: a metrics client, a telemetry event DAO
 * and the WsManager. get() resolves all three at call time and passes them to the constructor in
 * that order. Each call therefore yields a new reporter, wired to whatever the providers return at
 * that moment.
 */
package org.evvato.sync.network.telemetry;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.TelemetryEventDao;
import org.evvato.sync.network.tunnel.XrayMetricsClient;
import org.evvato.sync.network.ws.WsManager;

public final class TelemetryReporter_Factory implements Factory<TelemetryReporter> {
  private final Provider<XrayMetricsClient> metricsClientProvider;

  private final Provider<TelemetryEventDao> daoProvider;

  private final Provider<WsManager> wsManagerProvider;

  public TelemetryReporter_Factory(Provider<XrayMetricsClient> metricsClientProvider,
      Provider<TelemetryEventDao> daoProvider, Provider<WsManager> wsManagerProvider) {
    this.metricsClientProvider = metricsClientProvider;
    this.daoProvider = daoProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public TelemetryReporter get() {
    // The providers are read left to right. If one throws, the ones before it have already been
    // resolved and no reporter is created.
    return newInstance(metricsClientProvider.get(), daoProvider.get(), wsManagerProvider.get());
  }

  public static TelemetryReporter_Factory create(Provider<XrayMetricsClient> metricsClientProvider,
      Provider<TelemetryEventDao> daoProvider, Provider<WsManager> wsManagerProvider) {
    return new TelemetryReporter_Factory(metricsClientProvider, daoProvider, wsManagerProvider);
  }

  public static TelemetryReporter newInstance(XrayMetricsClient metricsClient,
      TelemetryEventDao dao, WsManager wsManager) {
    return new TelemetryReporter(metricsClient, dao, wsManager);
  }
}
