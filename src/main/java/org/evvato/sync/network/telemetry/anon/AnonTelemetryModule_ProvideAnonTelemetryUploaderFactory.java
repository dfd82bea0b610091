/*
 * Supplies AnonTelemetryUploader by delegating to the shared AnonTelemetryModule INSTANCE. It
 * hands over the OkHttpClient provider itself rather than a resolved client, so the module decides
 * when, or whether, to call get() on it.
 */
package org.evvato.sync.network.telemetry.anon;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory implements Factory<AnonTelemetryUploader> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  public AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory(
      Provider<OkHttpClient> okHttpClientProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public AnonTelemetryUploader get() {
    return provideAnonTelemetryUploader(okHttpClientProvider);
  }

  public static AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory create(
      Provider<OkHttpClient> okHttpClientProvider) {
    return new AnonTelemetryModule_ProvideAnonTelemetryUploaderFactory(okHttpClientProvider);
  }

  public static AnonTelemetryUploader provideAnonTelemetryUploader(
      Provider<OkHttpClient> okHttpClientProvider) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // this binding never yields null to its callers.
    return Preconditions.checkNotNullFromProvides(AnonTelemetryModule.INSTANCE.provideAnonTelemetryUploader(okHttpClientProvider));
  }
}
