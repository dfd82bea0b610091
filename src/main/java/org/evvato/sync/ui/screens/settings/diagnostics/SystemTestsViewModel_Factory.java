/*
 * Builds SystemTestsViewModel instances for Dagger by holding one Provider per constructor
 * dependency and resolving all eleven each time get is called. create wraps the providers in a
 * factory. get pulls a value from every provider in constructor order and hands them to
 * newInstance. newInstance calls the constructor directly, so callers that already hold the
 * dependencies can skip the providers. No view model is cached here; whether a dependency is
 * shared across calls depends on how its Provider was bound.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.local.SyncDatabase;
import org.evvato.sync.data.repository.OutboxRepository;
import org.evvato.sync.network.DohResolver;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.shield.ForensicsReportWriter;
import org.evvato.sync.network.shield.ShieldController;
import org.evvato.sync.network.tunnel.VpnDetector;
import org.evvato.sync.network.tunnel.XrayEngine;
import org.evvato.sync.network.ws.WsManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SystemTestsViewModel_Factory implements Factory<SystemTestsViewModel> {
  // The fields hold providers rather than resolved values, so dependencies are looked up when a
  // view model is built, not when the factory is created.
  private final Provider<Context> contextProvider;

  private final Provider<XrayEngine> xrayEngineProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<WsManager> wsManagerProvider;

  private final Provider<VpnDetector> vpnDetectorProvider;

  private final Provider<SyncDatabase> dbProvider;

  private final Provider<OutboxRepository> outboxRepositoryProvider;

  private final Provider<ShieldController> shieldControllerProvider;

  private final Provider<ForensicsReportWriter> forensicsReportWriterProvider;

  private final Provider<DohResolver> dohResolverProvider;

  private final Provider<CensorshipDiagnosticTests> censorshipTestsProvider;

  // Stores the eleven providers unchanged; this parameter order matches the order get reads them
  // in and the order newInstance passes them on.
  public SystemTestsViewModel_Factory(Provider<Context> contextProvider,
      Provider<XrayEngine> xrayEngineProvider, Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<WsManager> wsManagerProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SyncDatabase> dbProvider, Provider<OutboxRepository> outboxRepositoryProvider,
      Provider<ShieldController> shieldControllerProvider,
      Provider<ForensicsReportWriter> forensicsReportWriterProvider,
      Provider<DohResolver> dohResolverProvider,
      Provider<CensorshipDiagnosticTests> censorshipTestsProvider) {
    this.contextProvider = contextProvider;
    this.xrayEngineProvider = xrayEngineProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.vpnDetectorProvider = vpnDetectorProvider;
    this.dbProvider = dbProvider;
    this.outboxRepositoryProvider = outboxRepositoryProvider;
    this.shieldControllerProvider = shieldControllerProvider;
    this.forensicsReportWriterProvider = forensicsReportWriterProvider;
    this.dohResolverProvider = dohResolverProvider;
    this.censorshipTestsProvider = censorshipTestsProvider;
  }

  @Override
  public SystemTestsViewModel get() {
    // Each call resolves all eleven providers left to right, so one failing provider stops the
    // whole view model from being built. A provider bound as a singleton returns the same object
    // every time, while an unscoped one yields a new instance per view model.
    return newInstance(contextProvider.get(), xrayEngineProvider.get(), tunnelSelectorProvider.get(), wsManagerProvider.get(), vpnDetectorProvider.get(), dbProvider.get(), outboxRepositoryProvider.get(), shieldControllerProvider.get(), forensicsReportWriterProvider.get(), dohResolverProvider.get(), censorshipTestsProvider.get());
  }

  // Static entry point equivalent to the constructor; each call returns a new factory holding the
  // given providers.
  public static SystemTestsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<XrayEngine> xrayEngineProvider, Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<WsManager> wsManagerProvider, Provider<VpnDetector> vpnDetectorProvider,
      Provider<SyncDatabase> dbProvider, Provider<OutboxRepository> outboxRepositoryProvider,
      Provider<ShieldController> shieldControllerProvider,
      Provider<ForensicsReportWriter> forensicsReportWriterProvider,
      Provider<DohResolver> dohResolverProvider,
      Provider<CensorshipDiagnosticTests> censorshipTestsProvider) {
    return new SystemTestsViewModel_Factory(contextProvider, xrayEngineProvider, tunnelSelectorProvider, wsManagerProvider, vpnDetectorProvider, dbProvider, outboxRepositoryProvider, shieldControllerProvider, forensicsReportWriterProvider, dohResolverProvider, censorshipTestsProvider);
  }

  public static SystemTestsViewModel newInstance(Context context, XrayEngine xrayEngine,
      TunnelSelector tunnelSelector, WsManager wsManager, VpnDetector vpnDetector, SyncDatabase db,
      OutboxRepository outboxRepository, ShieldController shieldController,
      ForensicsReportWriter forensicsReportWriter, DohResolver dohResolver,
      CensorshipDiagnosticTests censorshipTests) {
    // Arguments go straight to the constructor in the same order with no null checks, so any null
    // a caller supplies reaches SystemTestsViewModel as is.
    return new SystemTestsViewModel(context, xrayEngine, tunnelSelector, wsManager, vpnDetector, db, outboxRepository, shieldController, forensicsReportWriter, dohResolver, censorshipTests);
  }
}
