/*
 * Builds DiagnosticsViewModel from three providers: a DiagnosticsCollector, the SyncApi and the
 * SettingsRepository. The factory only holds the providers until get() resolves them and passes
 * them to newInstance(), which is the single caller of the view model constructor.
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.data.diagnostics.DiagnosticsCollector;
import org.evvato.sync.data.repository.SettingsRepository;
import org.evvato.sync.network.api.SyncApi;

public final class DiagnosticsViewModel_Factory implements Factory<DiagnosticsViewModel> {
  private final Provider<DiagnosticsCollector> collectorProvider;

  private final Provider<SyncApi> apiProvider;

  private final Provider<SettingsRepository> settingsProvider;

  public DiagnosticsViewModel_Factory(Provider<DiagnosticsCollector> collectorProvider,
      Provider<SyncApi> apiProvider, Provider<SettingsRepository> settingsProvider) {
    this.collectorProvider = collectorProvider;
    this.apiProvider = apiProvider;
    this.settingsProvider = settingsProvider;
  }

  /**
   * Resolves the collector, then the API, then the settings, and constructs the view model with
   * them. If any provider throws, no view model is returned.
   */
  @Override
  public DiagnosticsViewModel get() {
    return newInstance(collectorProvider.get(), apiProvider.get(), settingsProvider.get());
  }

  public static DiagnosticsViewModel_Factory create(
      Provider<DiagnosticsCollector> collectorProvider, Provider<SyncApi> apiProvider,
      Provider<SettingsRepository> settingsProvider) {
    return new DiagnosticsViewModel_Factory(collectorProvider, apiProvider, settingsProvider);
  }

  public static DiagnosticsViewModel newInstance(DiagnosticsCollector collector, SyncApi api,
      SettingsRepository settings) {
    return new DiagnosticsViewModel(collector, api, settings);
  }
}
