/*
 * Builds AnonTelemetryController instances from a signals source and an uploader, each resolved
 * from its provider when get() runs. create() wraps providers and newInstance() takes objects
 * already in hand, and both routes end in the same constructor call.
 */
package org.evvato.sync.network.telemetry.anon;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AnonTelemetryController_Factory implements Factory<AnonTelemetryController> {
  private final Provider<AnonTelemetrySignals> signalsProvider;

  private final Provider<AnonTelemetryUploader> uploaderProvider;

  public AnonTelemetryController_Factory(Provider<AnonTelemetrySignals> signalsProvider,
      Provider<AnonTelemetryUploader> uploaderProvider) {
    this.signalsProvider = signalsProvider;
    this.uploaderProvider = uploaderProvider;
  }

  @Override
  public AnonTelemetryController get() {
    return newInstance(signalsProvider.get(), uploaderProvider.get());
  }

  public static AnonTelemetryController_Factory create(
      Provider<AnonTelemetrySignals> signalsProvider,
      Provider<AnonTelemetryUploader> uploaderProvider) {
    return new AnonTelemetryController_Factory(signalsProvider, uploaderProvider);
  }

  /**
   * Used when the caller already holds both objects; no provider is consulted.
   */
  public static AnonTelemetryController newInstance(AnonTelemetrySignals signals,
      AnonTelemetryUploader uploader) {
    return new AnonTelemetryController(signals, uploader);
  }
}
