/*
 * Creates DiagnosticsCollector instances from eight injected dependencies: the Context,
 * NetworkMonitor, WsConnection, TunnelSelector, CycleTelemetryReporter, SettingsRepository,
 * OutboxDao and OutboxRepository. Each provider field matches one constructor parameter. get
 * resolves all eight on every call and passes the values to newInstance in constructor order.
 * create builds the factory without touching any provider, so no dependency is resolved until get
 * runs.
 */
package org.evvato.sync.data.diagnostics;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.dao.OutboxDao;
import org.evvato.sync.data.repository.OutboxRepository;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.NetworkMonitor;
import org.evvato.sync.network.router.CycleTelemetryReporter;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.ws.WsConnection;

public final class DiagnosticsCollector_Factory implements Factory<DiagnosticsCollector> {
  private final Provider<Context> contextProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<WsConnection> wsConnectionProvider;

  private final Provider<TunnelSelector> selectorProvider;

  private final Provider<CycleTelemetryReporter> telemetryProvider;

  private final Provider<SettingsRepository> settingsProvider;

  private final Provider<OutboxDao> outboxDaoProvider;

  private final Provider<OutboxRepository> outboxRepositoryProvider;

  /**
   * All eight providers have distinct types, so a swapped argument here fails to compile instead
   * of silently wiring the wrong dependency.
   */
  public DiagnosticsCollector_Factory(Provider<Context> contextProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<WsConnection> wsConnectionProvider, Provider<TunnelSelector> selectorProvider,
      Provider<CycleTelemetryReporter> telemetryProvider,
      Provider<SettingsRepository> settingsProvider, Provider<OutboxDao> outboxDaoProvider,
      Provider<OutboxRepository> outboxRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.wsConnectionProvider = wsConnectionProvider;
    this.selectorProvider = selectorProvider;
    this.telemetryProvider = telemetryProvider;
    this.settingsProvider = settingsProvider;
    this.outboxDaoProvider = outboxDaoProvider;
    this.outboxRepositoryProvider = outboxRepositoryProvider;
  }

  @Override
  public DiagnosticsCollector get() {
    // Java evaluates the arguments left to right, so a provider that throws stops the build before
    // any later provider is asked.
    return newInstance(contextProvider.get(), networkMonitorProvider.get(), wsConnectionProvider.get(), selectorProvider.get(), telemetryProvider.get(), settingsProvider.get(), outboxDaoProvider.get(), outboxRepositoryProvider.get());
  }

  public static DiagnosticsCollector_Factory create(Provider<Context> contextProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<WsConnection> wsConnectionProvider, Provider<TunnelSelector> selectorProvider,
      Provider<CycleTelemetryReporter> telemetryProvider,
      Provider<SettingsRepository> settingsProvider, Provider<OutboxDao> outboxDaoProvider,
      Provider<OutboxRepository> outboxRepositoryProvider) {
    return new DiagnosticsCollector_Factory(contextProvider, networkMonitorProvider, wsConnectionProvider, selectorProvider, telemetryProvider, settingsProvider, outboxDaoProvider, outboxRepositoryProvider);
  }

  /**
   * Lets callers that already hold all eight values build a collector directly, without providers.
   */
  public static DiagnosticsCollector newInstance(Context context, NetworkMonitor networkMonitor,
      WsConnection wsConnection, TunnelSelector selector, CycleTelemetryReporter telemetry,
      SettingsRepository settings, OutboxDao outboxDao, OutboxRepository outboxRepository) {
    return new DiagnosticsCollector(context, networkMonitor, wsConnection, selector, telemetry, settings, outboxDao, outboxRepository);
  }
}
