/*
 * Builds CensorshipDiagnosticTests from seven providers: a FreezeProbe, an HttpMessenger,
 * DiagnosticProbes, a ControlHostProbe, a TunnelSelector, a NetworkSlotSource and a
 * ConfigAttestProbe. Two of these, DiagnosticProbes and ControlHostProbe, have their own
 * dependency-free factories in this package. The constructor and create() only capture the
 * providers, and get() resolves them in order and passes the results to newInstance().
 */
package org.evvato.sync.ui.screens.settings.diagnostics;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.http.HttpMessenger;
import org.evvato.sync.network.router.FreezeProbe;
import org.evvato.sync.network.router.NetworkSlotSource;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.tunnel.ConfigAttestProbe;

public final class CensorshipDiagnosticTests_Factory implements Factory<CensorshipDiagnosticTests> {
  /**
   * The providers are kept rather than their values, so every get() asks each provider again and
   * picks up whatever instance that provider's scope yields.
   */
  private final Provider<FreezeProbe> freezeProbeProvider;

  private final Provider<HttpMessenger> httpMessengerProvider;

  private final Provider<DiagnosticProbes> probesProvider;

  private final Provider<ControlHostProbe> controlHostProbeProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<NetworkSlotSource> networkSlotSourceProvider;

  private final Provider<ConfigAttestProbe> configAttestProbeProvider;

  public CensorshipDiagnosticTests_Factory(Provider<FreezeProbe> freezeProbeProvider,
      Provider<HttpMessenger> httpMessengerProvider, Provider<DiagnosticProbes> probesProvider,
      Provider<ControlHostProbe> controlHostProbeProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<NetworkSlotSource> networkSlotSourceProvider,
      Provider<ConfigAttestProbe> configAttestProbeProvider) {
    // Stores the providers as given; none is invoked or checked for null here.
    this.freezeProbeProvider = freezeProbeProvider;
    this.httpMessengerProvider = httpMessengerProvider;
    this.probesProvider = probesProvider;
    this.controlHostProbeProvider = controlHostProbeProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.networkSlotSourceProvider = networkSlotSourceProvider;
    this.configAttestProbeProvider = configAttestProbeProvider;
  }

  /**
   * Calls the seven providers strictly left to right. A provider that throws stops the build, so
   * the providers after it are never called.
   */
  @Override
  public CensorshipDiagnosticTests get() {
    return newInstance(freezeProbeProvider.get(), httpMessengerProvider.get(), probesProvider.get(), controlHostProbeProvider.get(), tunnelSelectorProvider.get(), networkSlotSourceProvider.get(), configAttestProbeProvider.get());
  }

  /**
   * Returns a new factory on every call, in contrast to ControlHostProbe_Factory and
   * DiagnosticProbes_Factory, whose create() hands out a single shared instance.
   */
  public static CensorshipDiagnosticTests_Factory create(Provider<FreezeProbe> freezeProbeProvider,
      Provider<HttpMessenger> httpMessengerProvider, Provider<DiagnosticProbes> probesProvider,
      Provider<ControlHostProbe> controlHostProbeProvider,
      Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<NetworkSlotSource> networkSlotSourceProvider,
      Provider<ConfigAttestProbe> configAttestProbeProvider) {
    return new CensorshipDiagnosticTests_Factory(freezeProbeProvider, httpMessengerProvider, probesProvider, controlHostProbeProvider, tunnelSelectorProvider, networkSlotSourceProvider, configAttestProbeProvider);
  }

  /**
   * Builds the tests directly from resolved values. The argument order must stay aligned with the
   * CensorshipDiagnosticTests constructor.
   */
  public static CensorshipDiagnosticTests newInstance(FreezeProbe freezeProbe,
      HttpMessenger httpMessenger, DiagnosticProbes probes, ControlHostProbe controlHostProbe,
      TunnelSelector tunnelSelector, NetworkSlotSource networkSlotSource,
      ConfigAttestProbe configAttestProbe) {
    return new CensorshipDiagnosticTests(freezeProbe, httpMessenger, probes, controlHostProbe, tunnelSelector, networkSlotSource, configAttestProbe);
  }
}
