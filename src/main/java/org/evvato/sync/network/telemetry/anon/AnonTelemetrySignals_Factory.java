/*
 * Builds AnonTelemetrySignals from an Android Context, a Detector, a TunnelSelector and the
 * WsManager. get() resolves the four providers in that order and feeds them straight into the
 * constructor. The static create() wraps providers, while newInstance() takes objects already in
 * hand. Each get() produces a new signals object.
 */
package org.evvato.sync.network.telemetry.anon;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import org.evvato.sync.network.router.Detector;
import org.evvato.sync.network.router.TunnelSelector;
import org.evvato.sync.network.ws.WsManager;

public final class AnonTelemetrySignals_Factory implements Factory<AnonTelemetrySignals> {
  private final Provider<Context> contextProvider;

  /**
   * The Detector is resolved only inside get(), so constructing the factory does no Detector work
   * until first use.
   */
  private final Provider<Detector> detectorProvider;

  private final Provider<TunnelSelector> tunnelSelectorProvider;

  private final Provider<WsManager> wsManagerProvider;

  public AnonTelemetrySignals_Factory(Provider<Context> contextProvider,
      Provider<Detector> detectorProvider, Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<WsManager> wsManagerProvider) {
    this.contextProvider = contextProvider;
    this.detectorProvider = detectorProvider;
    this.tunnelSelectorProvider = tunnelSelectorProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public AnonTelemetrySignals get() {
    // The argument order must match the constructor. All four types differ, so a swap fails to
    // compile rather than miswiring silently.
    return newInstance(contextProvider.get(), detectorProvider.get(), tunnelSelectorProvider.get(), wsManagerProvider.get());
  }

  public static AnonTelemetrySignals_Factory create(Provider<Context> contextProvider,
      Provider<Detector> detectorProvider, Provider<TunnelSelector> tunnelSelectorProvider,
      Provider<WsManager> wsManagerProvider) {
    return new AnonTelemetrySignals_Factory(contextProvider, detectorProvider, tunnelSelectorProvider, wsManagerProvider);
  }

  public static AnonTelemetrySignals newInstance(Context context, Detector detector,
      TunnelSelector tunnelSelector, WsManager wsManager) {
    return new AnonTelemetrySignals(context, detector, tunnelSelector, wsManager);
  }
}
