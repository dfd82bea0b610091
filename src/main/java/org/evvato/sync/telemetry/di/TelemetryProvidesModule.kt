/*
 * Hilt module that builds the telemetry database once per application and hands out its DAO.
 */
package org.evvato.sync.telemetry.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.evvato.sync.telemetry.db.NetworkEventDao
import org.evvato.sync.telemetry.db.TelemetryDb

@Module
@InstallIn(SingletonComponent::class)
object TelemetryProvidesModule {

    @Provides
    @Singleton
    fun provideDb(
        @ApplicationContext context: Context,
    ): TelemetryDb = TelemetryDb.create(context)

    /**
     * Unscoped, so each injection calls networkEventDao again, but every call goes through the
     * single TelemetryDb provided above.
     */
    @Provides
    fun provideDao(db: TelemetryDb): NetworkEventDao = db.networkEventDao()
}
