/*
 * Supplies a TelemetryDb to Dagger. It takes a Context from the injected provider and passes it to
 * provideDb on the TelemetryProvidesModule singleton. A null database is rejected at injection
 * time, so it never reaches dependents.
 */
package org.evvato.sync.telemetry.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.telemetry.db.TelemetryDb;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class TelemetryProvidesModule_ProvideDbFactory implements Factory<TelemetryDb> {
  // Queried again on every get call; this factory keeps no cached database of its own.
  private final Provider<Context> contextProvider;

  public TelemetryProvidesModule_ProvideDbFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TelemetryDb get() {
    return provideDb(contextProvider.get());
  }

  public static TelemetryProvidesModule_ProvideDbFactory create(
      Provider<Context> contextProvider) {
    return new TelemetryProvidesModule_ProvideDbFactory(contextProvider);
  }

  public static TelemetryDb provideDb(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(TelemetryProvidesModule.INSTANCE.provideDb(context));
  }
}
