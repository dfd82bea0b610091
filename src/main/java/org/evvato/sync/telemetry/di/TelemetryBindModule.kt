/*
 * Hilt module that gives every injection of NetworkObserver in the singleton component the same
 * TelemetryNetworkObserver instance.
 */
package org.evvato.sync.telemetry.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.evvato.sync.telemetry.NetworkObserver
import org.evvato.sync.telemetry.TelemetryNetworkObserver

@Module
@InstallIn(SingletonComponent::class)
abstract class TelemetryBindModule {

    @Binds
    @Singleton
    abstract fun bindNetworkObserver(impl: TelemetryNetworkObserver): NetworkObserver
}
