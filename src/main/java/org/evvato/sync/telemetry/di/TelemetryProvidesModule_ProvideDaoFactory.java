/*
 * Supplies a NetworkEventDao to Dagger. It takes a TelemetryDb from the injected provider and
 * passes it to provideDao on the TelemetryProvidesModule singleton. A null result is rejected at
 * injection time, so it never reaches callers.
 */
package org.evvato.sync.telemetry.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.evvato.sync.telemetry.db.NetworkEventDao;
import org.evvato.sync.telemetry.db.TelemetryDb;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class TelemetryProvidesModule_ProvideDaoFactory implements Factory<NetworkEventDao> {
  // Queried again on every get call, so database lifetime follows whatever scoping this provider
  // carries.
  private final Provider<TelemetryDb> dbProvider;

  public TelemetryProvidesModule_ProvideDaoFactory(Provider<TelemetryDb> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public NetworkEventDao get() {
    return provideDao(dbProvider.get());
  }

  public static TelemetryProvidesModule_ProvideDaoFactory create(
      Provider<TelemetryDb> dbProvider) {
    return new TelemetryProvidesModule_ProvideDaoFactory(dbProvider);
  }

  public static NetworkEventDao provideDao(TelemetryDb db) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(TelemetryProvidesModule.INSTANCE.provideDao(db));
  }
}
